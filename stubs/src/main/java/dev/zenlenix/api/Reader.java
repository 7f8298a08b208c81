package dev.zenlenix.api;

import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.ScriptException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in for ZenleNix's reader of one script line: words, quoted texts, numbers, lists in
 *  [ ] and the symbols between them. Words match ignoring case. */
public final class Reader {

    private static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"|[\\[\\],]|[^\\s\\[\\],\"]+|\"");

    private final List<String> tokens = new ArrayList<>();
    private int at;

    public Reader(String line) {
        Matcher found = TOKEN.matcher(line);
        while (found.find()) {
            if (found.group().equals("\"")) {
                throw error("A quoted text is not closed");
            }
            tokens.add(found.group());
        }
    }

    /** Whether the word at this many places ahead is the one given; quoted text is no word. */
    public boolean peekWordAt(int ahead, String word) {
        return at + ahead < tokens.size() && tokens.get(at + ahead).equalsIgnoreCase(word)
            && !tokens.get(at + ahead).startsWith("\"");
    }

    public boolean peekWord(String word) {
        return peekWordAt(0, word);
    }

    public boolean matchWord(String word) {
        if (peekWord(word)) {
            at++;
            return true;
        }
        return false;
    }

    public void expectWord(String word) {
        if (!matchWord(word)) {
            throw error("Expected '" + word + "' " + where());
        }
    }

    public boolean matchSymbol(String symbol) {
        return matchWord(symbol);
    }

    public boolean atEnd() {
        return at >= tokens.size();
    }

    /** A quoted text, a number, a bare word read as text, or a list [a, b, c]. */
    public Node.Expression value() {
        if (atEnd() || matchSymbol(",") || matchSymbol("]")) {
            throw error("Expected a value " + where());
        }
        String token = tokens.get(at++);
        if (token.equals("[")) {
            List<Node.Expression> items = new ArrayList<>();
            while (!matchSymbol("]")) {
                if (!items.isEmpty()) {
                    expectWord(",");
                }
                items.add(value());
            }
            return context -> {
                List<Object> out = new ArrayList<>();
                for (Node.Expression each : items) {
                    out.add(each.eval(context));
                }
                return out;
            };
        }
        Object constant = token.startsWith("\"") ? token.substring(1, token.length() - 1) : token;
        try {
            constant = Double.valueOf(token);
        } catch (NumberFormatException notNumber) {
            // a word or a quoted text
        }
        Object value = constant;
        return context -> value;
    }

    /** An expression an addon registered, else a value. */
    public Node.Expression expression() {
        for (ZenleNixAPI.ExpressionRule rule : ZenleNixAPI.EXPRESSIONS.values()) {
            if (rule.matches(this)) {
                return rule.parse(this);
            }
        }
        return value();
    }

    /** Who a line is for: a player's name. */
    public Node.Expression audience() {
        return value();
    }

    public ScriptException error(String message) {
        return new ScriptException(message + ".");
    }

    private String where() {
        return atEnd() ? "at the end of the line" : "before '" + tokens.get(at) + "'";
    }
}
