package dev.zenlenix.packets;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

final class PacketBuilder {

    static final String WRAPPERS = "com.github.retrooper.packetevents.wrapper.play.server.";
    private static final String PREFIX = "WrapperPlayServer";
    /** Returned when a value cannot become something inside a packet. */
    private static final Object NO = new Object();

    /** Answers the questions that need the server: who somebody is, and where a thing is. */
    interface Lookup {
        /** The id of an entity, from what a script gave for it. */
        Integer entityId(Object value);
        /** The id of someone, from what a script gave for them. */
        UUID uuid(Object value);
        /** A place as three numbers, from what a script gave for it. */
        double[] place(Object value);
        /** A value of a kind this addon handles itself, or null. */
        Object special(Object value, Class<?> wanted);
    }

    private final ClassLoader loader;
    private final Lookup lookup;
    /** The packet names of this library, sorted, keyed by their lower-case form. */
    private final TreeMap<String, String> names = new TreeMap<>();

    PacketBuilder(ClassLoader loader, Lookup lookup) {
        this.loader = loader;
        this.lookup = lookup;
        // Find the packets this library has by reading the entries of its own jar.
        try {
            // This class is loaded without being initialised, only to find the jar the library
            // comes from.
            Class<?> any = Class.forName(WRAPPERS + PREFIX + "KeepAlive", false, loader);
            URL where = any.getProtectionDomain().getCodeSource().getLocation();
            try (JarFile jar = new JarFile(new File(where.toURI()))) {
                String folder = WRAPPERS.replace('.', '/');
                Enumeration<JarEntry> all = jar.entries();
                while (all.hasMoreElements()) {
                    String entry = all.nextElement().getName();
                    // '$' leaves out nested classes, so only top-level packet classes are listed.
                    if (entry.startsWith(folder + PREFIX) && entry.endsWith(".class")
                        && entry.indexOf('$') < 0) {
                        // For example, ".../WrapperPlayServerKeepAlive.class" gives "KeepAlive",
                        // kept under "keepalive".
                        String name = entry.substring(folder.length() + PREFIX.length(),
                            entry.length() - ".class".length());
                        names.put(name.toLowerCase(Locale.ROOT), name);
                    }
                }
            }
        } catch (Exception | LinkageError ignored) {
            // Then packets are only found by their name as written in Java.
        }
    }

    /** Every packet there is, as written in a script. */
    List<String> names() {
        return new ArrayList<>(names.values());
    }

    /** A name reduced to its lower-case letters and numbers, without the prefix packet classes
     * start with. */
    private static String plain(String name) {
        // For example, "Play Server Keep-Alive" and "WrapperPlayServerKeepAlive" both become
        // "keepalive". The length check leaves a name that is nothing but the prefix as it is.
        String key = name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        for (String start : new String[]{"wrapperplayserver", "playserver"}) {
            if (key.startsWith(start) && key.length() > start.length()) {
                key = key.substring(start.length());
            }
        }
        return key;
    }

    /** The class of a packet by its name; null when no such packet exists. */
    Class<?> find(String name) {
        String key = plain(name);
        String exact = names.get(key);
        // Without the list of names, the name asked for may still be the name written in Java.
        if (exact == null && names.isEmpty() && name != null) {
            // Class.forName is case-sensitive, so in this case the name must be written in Java's
            // own case.
            exact = name.replaceAll("[^A-Za-z0-9]", "");
        }
        if (exact == null) {
            return null;
        }
        try {
            return Class.forName(WRAPPERS + PREFIX + exact, true, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** The packets with a name near the name asked for, for a message that helps rather than
     * merely saying no. Near means contains it or contained by it. */
    List<String> near(String name) {
        String key = plain(name);
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> each : names.entrySet()) {
            // An empty name matches nothing. At most 6 are given, in sorted lower-case order.
            if (key.isEmpty() || (!each.getKey().contains(key)
                && !key.contains(each.getKey()))) {
                continue;
            }
            if (out.size() < 6) {
                out.add(each.getValue());
            }
        }
        return out;
    }

    // What a constructor says about itself, reduced to words a script can read.

    /** Whether a constructor can be used from a script at all. */
    private static boolean usable(Constructor<?> maker) {
        if (!Modifier.isPublic(maker.getModifiers())) {
            return false;
        }
        // A constructor taking only an event is not one a script makes packets with.
        Class<?>[] types = maker.getParameterTypes();
        // Only the simple name is checked, so any one-part constructor whose kind ends in "Event"
        // is left out.
        return types.length != 1 || !types[0].getSimpleName().endsWith("Event");
    }

    /** A kind of thing, told in plain words of a script. */
    private static String simple(Type type) {
        if (type instanceof ParameterizedType) {
            ParameterizedType made = (ParameterizedType) type;
            List<String> inner = new ArrayList<>();
            for (Type each : made.getActualTypeArguments()) {
                inner.add(simple(each));
            }
            // For example, List<Integer> is told as "List of whole number".
            return simple(made.getRawType()) + " of " + String.join(", ", inner);
        }
        if (type instanceof Class) {
            Class<?> raw = (Class<?>) type;
            if (raw.isArray()) {
                return "list of " + simple(raw.getComponentType());
            }
            if (raw == int.class || raw == Integer.class || raw == long.class || raw == Long.class
                || raw == short.class || raw == byte.class || raw == Short.class || raw == Byte.class) {
                return "whole number";
            }
            if (raw == float.class || raw == double.class || raw == Float.class || raw == Double.class) {
                return "number";
            }
            if (raw == boolean.class || raw == Boolean.class) {
                return "true/false";
            }
            if (raw == String.class || raw.getSimpleName().equals("Component")) {
                return "text";
            }
            if (raw.isEnum()) {
                List<String> words = new ArrayList<>();
                for (Object constant : raw.getEnumConstants()) {
                    // Only the first 12 constants are named; "/..." shows that there are more.
                    if (words.size() < 12) {
                        words.add(((Enum<?>) constant).name().toLowerCase(Locale.ROOT));
                    }
                }
                return "one of " + String.join("/", words)
                    + (raw.getEnumConstants().length > 12 ? "/..." : "");
            }
            // The vector kinds are told simply as a place.
            if (raw.getSimpleName().startsWith("Vector3")) {
                return "place";
            }
            return raw.getSimpleName();
        }
        return String.valueOf(type);
    }

    /** The ways a packet can be made, each the kinds of things it takes, in order. */
    List<String> forms(Class<?> packet) {
        List<String> out = new ArrayList<>();
        for (Constructor<?> maker : packet.getConstructors()) {
            if (usable(maker)) {
                List<String> parts = new ArrayList<>();
                for (Type type : maker.getGenericParameterTypes()) {
                    parts.add(simple(type));
                }
                String form = parts.isEmpty() ? "(nothing)" : String.join(", ", parts);
                // Different Java kinds can read alike, such as int and long, which are both "whole
                // number", so repeated forms are dropped.
                if (!out.contains(form)) {
                    out.add(form);
                }
            }
        }
        return out;
    }

    /** Makes the packet out of the values given, whichever way fits them. */
    Object build(Class<?> packet, List<Object> values) {
        // Constructors are tried in the order getConstructors gives them, which Java does not fix,
        // and the first one whose every part converts and whose call succeeds is used. A value
        // that fits several ways may therefore be read by whichever constructor comes first.
        Throwable failed = null;
        for (Constructor<?> maker : packet.getConstructors()) {
            if (!usable(maker)) {
                continue;
            }
            Type[] types = maker.getGenericParameterTypes();
            // A varargs constructor also takes the rest of the values as its last part.
            boolean spread = maker.isVarArgs();
            // A varargs constructor with 3 parts accepts 2 or more values. With 2 values the last
            // part gets an empty list, and with 5 values it gets a list of the last 3.
            if (types.length != values.size()
                && !(spread && values.size() >= types.length - 1)) {
                continue;
            }
            Object[] given = new Object[types.length];
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                Object value;
                // When the count matches exactly and the last value is already a list, that list
                // is passed as it is, not wrapped in another list.
                if (spread && i == types.length - 1
                    && !(values.size() == types.length && values.get(i) instanceof List)) {
                    // The rest of the values gathered as a list.
                    value = new ArrayList<>(values.subList(i, values.size()));
                } else {
                    value = values.get(i);
                }
                given[i] = convert(value, types[i]);
                fits = given[i] != NO;
            }
            if (!fits) {
                continue;
            }
            try {
                return maker.newInstance(given);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                // Try the next way of making it, showing the reason of failing should all fail.
                failed = e instanceof InvocationTargetException && e.getCause() != null
                    ? e.getCause() : e;
            }
        }
        // find only loads classes named with the prefix, so cutting it off leaves the name a
        // script uses.
        String name = packet.getSimpleName().substring(PREFIX.length());
        throw new IllegalArgumentException("the packet " + name + " takes  "
            + String.join("   or   ", forms(packet))
            + (failed == null ? "" : "  (" + failed + ")"));
    }

    // Turning a value into the kind a constructor asked for.

    /** The plain kind behind a kind written with its parts. */
    private static Class<?> raw(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return raw(((ParameterizedType) type).getRawType());
        }
        if (type instanceof GenericArrayType) {
            // A zero-length array yields the array class, so List<String>[] becomes List[].
            return Array.newInstance(
                raw(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        }
        // ? extends X becomes X, and a bare ? becomes Object.
        if (type instanceof WildcardType && ((WildcardType) type).getUpperBounds().length > 0) {
            return raw(((WildcardType) type).getUpperBounds()[0]);
        }
        // Type variables and anything else are treated as Object, so the value passes unchanged.
        return Object.class;
    }

    /** The kind of one part of a written kind. */
    private static Type inner(Type type, int index) {
        if (type instanceof ParameterizedType
            && ((ParameterizedType) type).getActualTypeArguments().length > index) {
            return ((ParameterizedType) type).getActualTypeArguments()[index];
        }
        return Object.class;
    }

    /** A value as a number, or null when it is not one. */
    private static Double number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // True and false are not numbers.
        if (value instanceof Boolean) {
            return null;
        }
        try {
            // Text is trimmed and parsed, so " 2.5 " gives 2.5.
            return value == null ? null : Double.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whether a value asks in one word that there is nothing, as it may in a script. */
    private static boolean nothing(Object value) {
        // null, "" and "none" in any case all mean nothing.
        return value == null || value instanceof String
            && (((String) value).isEmpty() || ((String) value).equalsIgnoreCase("none"));
    }

    /** The given value carried as the kind a constructor asked for, or told through {@link #NO}
     * that it cannot be. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    Object convert(Object value, Type type) {
        // The order of these checks matters. Optional comes first so that none gives an empty
        // Optional, and a Set of an enum kind is caught before the general collections. Numbers
        // are handled before the null check, so a null never reaches the object kinds as a number.
        Class<?> wanted = raw(type);
        try {
            if (wanted == Optional.class) {
                // An optional value; a script's none leaves it empty.
                if (nothing(value)) {
                    return Optional.empty();
                }
                Object made = convert(value, inner(type, 0));
                return made == NO ? NO : Optional.ofNullable(made);
            }
            // && binds tighter than ||, so this means any EnumSet, or a Set whose element kind is
            // an enum.
            if (wanted == EnumSet.class || wanted == Set.class
                && raw(inner(type, 0)).isEnum()) {
                return enumSet(value, raw(inner(type, 0)));
            }
            if (wanted == List.class || wanted == Collection.class || wanted == Iterable.class
                || wanted == Set.class) {
                List<Object> out = new ArrayList<>();
                // A single value counts as a list of one.
                for (Object each : value instanceof List
                    ? (List<Object>) value : Collections.singletonList(value)) {
                    Object made = convert(each, inner(type, 0));
                    if (made == NO) {
                        return NO;
                    }
                    out.add(made);
                }
                // A Set keeps the order the script gave and drops duplicates.
                return wanted == Set.class ? new LinkedHashSet<>(out) : out;
            }
            if (wanted.isArray()) {
                List<?> all = value instanceof List ? (List<?>) value : Collections.singletonList(value);
                // Array.set unwraps boxed values, so an int[] is filled from the Integers that
                // convert returns.
                Object out = Array.newInstance(wanted.getComponentType(), all.size());
                for (int i = 0; i < all.size(); i++) {
                    Object made = convert(all.get(i), wanted.getComponentType());
                    if (made == NO) {
                        return NO;
                    }
                    Array.set(out, i, made);
                }
                return out;
            }
            if (wanted == boolean.class || wanted == Boolean.class) {
                if (value instanceof Boolean) {
                    return value;
                }
                String word = String.valueOf(value).trim().toLowerCase(Locale.ROOT);
                // yes and no are accepted too. Any other word does not fit, and null reads as
                // "null", which does not fit either.
                return word.equals("true") || word.equals("yes") ? Boolean.TRUE
                    : word.equals("false") || word.equals("no") ? Boolean.FALSE : NO;
            }
            if (wanted == int.class || wanted == Integer.class) {
                // Not a number: perhaps an entity, told in another way.
                Double n = number(value);
                if (n != null) {
                    // The value is rounded to the nearest whole number, so 2.5 gives 3 and -2.5
                    // gives -2. Only a value that is not a number at all is looked up as an
                    // entity.
                    return (int) Math.round(n);
                }
                Integer id = lookup.entityId(value);
                return id != null ? id : NO;
            }
            if (wanted == long.class || wanted == Long.class || wanted == short.class
                || wanted == Short.class || wanted == byte.class || wanted == Byte.class
                || wanted == float.class || wanted == Float.class || wanted == double.class
                || wanted == Double.class) {
                Double n = number(value);
                if (n == null) {
                    return NO;
                }
                if (wanted == long.class || wanted == Long.class) {
                    return Math.round(n);
                }
                if (wanted == short.class || wanted == Short.class) {
                    return (short) Math.round(n);
                }
                if (wanted == byte.class || wanted == Byte.class) {
                    return (byte) Math.round(n);
                }
                if (wanted == float.class || wanted == Float.class) {
                    return n.floatValue();
                }
                return n;
            }
            // From here on, null means no object: an object part takes null, and a primitive part
            // does not fit.
            if (value == null) {
                return wanted.isPrimitive() ? NO : null;
            }
            if (wanted == String.class || wanted == CharSequence.class) {
                // Lists and true/false are refused as text. Numbers go through text, so 5.0
                // becomes "5".
                return value instanceof List || value instanceof Boolean ? NO : text(value);
            }
            if (wanted == UUID.class) {
                // The lookup is asked first; otherwise the text must be a UUID in its usual
                // written form.
                UUID id = lookup.uuid(value);
                if (id != null) {
                    return id;
                }
                try {
                    return UUID.fromString(text(value).trim());
                } catch (IllegalArgumentException e) {
                    return NO;
                }
            }
            if (wanted.isEnum()) {
                return constant(value, wanted);
            }
            // A piece of writing, in the way a script tells it.
            if (wanted.getSimpleName().equals("Component") || wanted.getSimpleName().equals("ComponentLike")) {
                return value instanceof List ? NO : component(text(value));
            }
            // A place, as one of the packets' Vector3 kinds.
            String kind = wanted.getSimpleName();
            if (kind.equals("Vector3d") || kind.equals("Vector3i") || kind.equals("Vector3f")) {
                // A place the lookup knows wins over a list of three numbers.
                double[] at = lookup.place(value);
                // Otherwise a list of three numbers.
                if (at == null && value instanceof List && ((List<?>) value).size() == 3) {
                    at = new double[3];
                    for (int i = 0; i < 3; i++) {
                        Double n = number(((List<?>) value).get(i));
                        if (n == null) {
                            return NO;
                        }
                        at[i] = n;
                    }
                }
                if (at == null) {
                    return NO;
                }
                if (kind.equals("Vector3d")) {
                    return wanted.getConstructor(double.class, double.class, double.class)
                        .newInstance(at[0], at[1], at[2]);
                }
                if (kind.equals("Vector3f")) {
                    return wanted.getConstructor(float.class, float.class, float.class)
                        .newInstance((float) at[0], (float) at[1], (float) at[2]);
                }
                // Flooring sends -0.5 to -1, not 0, so a block position is the block the point is
                // in.
                return wanted.getConstructor(int.class, int.class, int.class)
                    .newInstance((int) Math.floor(at[0]), (int) Math.floor(at[1]),
                        (int) Math.floor(at[2]));
            }
            // Only the packet library's own Location qualifies. Yaw and pitch are always 0, and no
            // list of three is accepted here.
            if (kind.equals("Location") && wanted.getName().startsWith("com.github.retrooper")) {
                double[] at = lookup.place(value);
                return at == null ? NO : wanted.getConstructor(double.class, double.class,
                    double.class, float.class, float.class).newInstance(at[0], at[1], at[2],
                    0f, 0f);
            }
            if (wanted.isInstance(value)) {
                return value;
            }
            Object special = lookup.special(value, wanted);
            if (special != null) {
                return special;
            }
            // A thing of the library found by the name a script gave it, when it is one.
            if (value instanceof List) {
                return NO;
            }
            // For example, "Oak Planks" becomes "oak_planks".
            String word = text(value).trim().toLowerCase(Locale.ROOT).replace(' ', '_');
            // A static getByName on the kind or its plural holder, tried with and without the minecraft namespace.
            for (String holder : new String[]{wanted.getName() + "s", wanted.getName()}) {
                try {
                    Method byName = Class.forName(holder, true, loader)
                        .getMethod("getByName", String.class);
                    if (Modifier.isStatic(byName.getModifiers())
                        && wanted.isAssignableFrom(byName.getReturnType())) {
                        // A bare word is tried as "minecraft:oak_planks" first, then as
                        // "oak_planks".
                        Object found = byName.invoke(null, word.contains(":") ? word
                            : "minecraft:" + word);
                        if (found == null) {
                            found = byName.invoke(null, word);
                        }
                        return found != null ? found : NO;
                    }
                } catch (ReflectiveOperationException | LinkageError ignored) {
                }
            }
            // The String constructor of a concrete kind is the last resort.
            for (Constructor<?> maker : wanted.getConstructors()) {
                if (maker.getParameterCount() == 1
                    && maker.getParameterTypes()[0] == String.class && !Modifier.isAbstract(wanted.getModifiers())) {
                    return maker.newInstance(text(value));
                }
            }
            return NO;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return NO;
        }
    }

    /** A value as text, whole numbers written without a fraction. */
    private static String text(Object value) {
        // 5.0 gives "5" and 2.5 stays "2.5". Infinity is left out because longValue would clamp
        // it, and NaN never equals itself, so it stays "NaN".
        if (value instanceof Double && ((Double) value) == Math.rint((Double) value)
            && !((Double) value).isInfinite()) {
            return String.valueOf(((Double) value).longValue());
        }
        return String.valueOf(value);
    }

    private static Object constant(Object value, Class<?> type) {
        Object[] all = type.getEnumConstants();
        if (value instanceof Number) {
            // A number picks a constant by its position, cut toward zero, so 2.7 picks the third.
            // A number out of range does not fit.
            int index = ((Number) value).intValue();
            return index >= 0 && index < all.length ? all[index] : NO;
        }
        // "on ground" and "on-ground" both match a constant named ON_GROUND, ignoring case.
        String word = text(value).trim().replace(' ', '_').replace('-', '_');
        for (Object each : all) {
            if (((Enum<?>) each).name().equalsIgnoreCase(word)) {
                return each;
            }
        }
        return NO;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumSet(Object value, Class<?> type) {
        if (!type.isEnum()) {
            return NO;
        }
        // The raw cast is what lets EnumSet.noneOf take a kind only known at run time.
        EnumSet out = EnumSet.noneOf((Class) type);
        for (Object each : value instanceof List
            ? (List<?>) value : Collections.singletonList(value)) {
            Object made = constant(each, type);
            if (made == NO) {
                return NO;
            }
            out.add(made);
        }
        return out;
    }

    /** Text as a component of the library, with & colour codes turned into legacy ones first. */
    Object component(String text) throws ReflectiveOperationException {
        StringBuilder coloured = new StringBuilder(text);
        // Only & followed by a colour or format letter changes, so "&aHi" becomes "§aHi", and an &
        // at the very end stays.
        for (int i = 0; i + 1 < coloured.length(); i++) {
            if (coloured.charAt(i) == '&'
                && "0123456789abcdefklmnorxABCDEFKLMNORX".indexOf(coloured.charAt(i + 1)) >= 0) {
                coloured.setCharAt(i, '§');
            }
        }
        // The library's serializer is reached by reflection through the same loader as the
        // packets.
        return Class.forName("com.github.retrooper.packetevents.util.adventure.AdventureSerializer",
            true, loader).getMethod("fromLegacyFormat", String.class).invoke(null, coloured.toString());
    }
}
