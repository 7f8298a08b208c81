package dev.zenlenix.lang;

/** Stand-in for ZenleNix's script error: what a script did wrong, told to whoever ran it. */
public class ScriptException extends RuntimeException {

    public ScriptException(String message) {
        super(message);
    }
}
