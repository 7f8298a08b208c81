package dev.zenlenix.lang;

import dev.zenlenix.runtime.ExecutionContext;

/** Stand-in for ZenleNix's parsed pieces of a script line. */
public interface Node {

    /** A part of a line that gives a value each time it runs. */
    interface Expression {
        Object eval(ExecutionContext context);
    }

    /** A whole line that does something each time it runs. */
    interface Statement {
        void run(ExecutionContext context);
    }
}
