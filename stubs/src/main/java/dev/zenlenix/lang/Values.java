package dev.zenlenix.lang;

/** Stand-in for ZenleNix's rules for reading a script's values as text and as numbers. */
public final class Values {

    private Values() {
    }

    /** A value as text: whole numbers without a fraction, and null as empty text. */
    public static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Double && (Double) value == Math.rint((Double) value)
            && !((Double) value).isInfinite()) {
            return String.valueOf(((Double) value).longValue());
        }
        return String.valueOf(value);
    }

    /** A value as a number, or a ScriptException when it is not one. */
    public static double toNumber(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(text(value).trim());
        } catch (NumberFormatException e) {
            throw new ScriptException("'" + text(value) + "' is not a number.");
        }
    }
}
