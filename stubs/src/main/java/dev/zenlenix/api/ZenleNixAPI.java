package dev.zenlenix.api;

import dev.zenlenix.lang.Node;
import dev.zenlenix.runtime.ExecutionContext;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the ZenleNix scripting plug-in: addons register their words here, and the host
 *  runs one script line, or evaluates one expression, through them. */
public final class ZenleNixAPI {

    /** A statement an addon adds: whether a line is one, and what it does. */
    public interface StatementRule {
        boolean matches(Reader line);

        Node.Statement parse(Reader line);
    }

    /** An expression an addon adds: whether a line starts with one, and what it gives. */
    public interface ExpressionRule {
        boolean matches(Reader line);

        Node.Expression parse(Reader line);
    }

    /** One rule of each kind an addon; registering again replaces the addon's rule. */
    private static final Map<String, StatementRule> STATEMENTS = new LinkedHashMap<>();
    static final Map<String, ExpressionRule> EXPRESSIONS = new LinkedHashMap<>();

    private ZenleNixAPI() {
    }

    public static void registerStatement(String addon, StatementRule rule) {
        STATEMENTS.put(addon, rule);
    }

    public static void registerExpression(String addon, ExpressionRule rule) {
        EXPRESSIONS.put(addon, rule);
    }

    /** Runs one line as a statement; false when no statement takes it. */
    public static boolean run(String line, ExecutionContext context) {
        Reader reader = new Reader(line);
        for (StatementRule rule : STATEMENTS.values()) {
            if (rule.matches(reader)) {
                Node.Statement statement = rule.parse(reader);
                end(reader);
                statement.run(context);
                return true;
            }
        }
        return false;
    }

    /** The value of one line read as an expression. */
    public static Object evaluate(String line, ExecutionContext context) {
        Reader reader = new Reader(line);
        Node.Expression expression = reader.expression();
        end(reader);
        return expression.eval(context);
    }

    private static void end(Reader reader) {
        if (!reader.atEnd()) {
            throw reader.error("The line goes on where it should end");
        }
    }
}
