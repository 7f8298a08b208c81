/*
 * Registers the script words for fake tab players and for sending packets, and hands every script
 * value to a Packets implementation. Each parse turns one line into a closure that holds the
 * parsed expressions and evaluates them only when the statement runs, so a line is read once but
 * its values are fresh on every run. The statement rule's matches only peeks at the leading words;
 * parse then consumes them and picks add, remove or set by the first word, taking any other line
 * as send. The packet names and fake tab players expressions are method references to the same
 * Packets object.
 */
package dev.zenlenix.packets;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.api.Reader;
import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.ExecutionContext;

import java.util.ArrayList;
import java.util.List;

/** The script words of the packet addon. */
final class PacketSyntax {

    /** What the addon does for these script words. */
    interface Packets {
        /** Adds a fake tab player. */
        void addFake(ExecutionContext context, String name, String text, String skin,
                     Double ping, Double order, String to, boolean hasTo);
        /** Changes a thing a fake tab player is shown with. */
        void changeFake(ExecutionContext context, String name, String what, Object value);
        /** Removes a fake tab player, or them all. */
        void removeFake(ExecutionContext context, String name, String to, boolean hasTo);
        /** The names of the fake tab players. */
        Object fakeNames(ExecutionContext context);
        /** Sends the packet the script names to the viewer. */
        void send(ExecutionContext context, String name, List<Object> values, String to);

        /** The packets the addon can make, as it names them itself. */
        default Object packetNames(ExecutionContext context) {
            // With this default, an implementation that lists no packets makes the packet names
            // expression give an empty list rather than fail.
            return new ArrayList<>();
        }
    }

    /**
     * Every statement and expression rule here is registered under this one owner name.
     */
    static final String ADDON = "HyperPackets";

    private PacketSyntax() {
    }

    /**
     * Keeps null as null, because String.valueOf on a null object would give the text "null" and
     * look like a real viewer name.
     */
    private static String name(Object who) {
        return who == null ? null : String.valueOf(who);
    }

    /** The name a fake tab player has, read alike wherever a script tells of it. */
    private static String key(Node.Expression name, ExecutionContext context) {
        // Trimming makes " Herobrine " and "Herobrine" the same player across add, set and remove;
        // a name of only spaces is rejected when the statement runs, not when it is parsed.
        String key = Values.text(name.eval(context)).trim();
        if (key.isEmpty()) {
            throw new ScriptException("A fake tab player needs a name, and this one is empty");
        }
        return key;
    }

    /** Registers the statements and expressions of this addon. */
    static void register(Packets packets) {
        ZenleNixAPI.registerStatement(ADDON, new ZenleNixAPI.StatementRule() {
            public boolean matches(Reader line) {
                // Since && binds tighter than ||, each line below is its own alternative. For set,
                // the word at index 2 is the property, so only "of" and "fake" at indexes 3 and 4
                // are checked, as in "set tab ping of fake player".
                return line.peekWord("add") && line.peekWordAt(1, "fake") && line.peekWordAt(2, "tab")
                    || line.peekWord("remove") && line.peekWordAt(1, "fake") && line.peekWordAt(2, "tab")
                    || line.peekWord("remove") && line.peekWordAt(1, "all") && line.peekWordAt(2, "fake")
                    && line.peekWordAt(3, "tab") || line.peekWord("set") && line.peekWordAt(1, "tab")
                    && line.peekWordAt(3, "of") && line.peekWordAt(4, "fake")
                    || line.peekWord("send") && line.peekWordAt(1, "packet");
            }

            public Node.Statement parse(Reader line) {
                if (line.matchWord("add")) {
                    return PacketSyntax.add(line, packets);
                }
                if (line.matchWord("remove")) {
                    // "remove all fake tab players" takes the plural and no name, while the single
                    // form takes "player" and a name; a null name tells removeFake to drop them
                    // all.
                    boolean all = line.matchWord("all");
                    line.expectWord("fake");
                    line.expectWord("tab");
                    if (all) {
                        line.expectWord("players");
                    } else {
                        line.expectWord("player");
                    }
                    Node.Expression which = all ? null : line.value();
                    // The boolean passed beside the viewer separates a missing "for" part from a
                    // "for" part whose value turns out null.
                    Node.Expression viewer = line.matchWord("for") ? line.audience() : null;
                    return context -> packets.removeFake(context,
                        which == null ? null : PacketSyntax.key(which, context),
                        viewer == null ? null : PacketSyntax.name(viewer.eval(context)), viewer != null);
                }
                if (line.matchWord("set")) {
                    line.expectWord("tab");
                    // 'position' and 'location' both mean the order.
                    String what = null;
                    // The null check stops at the first word that matches, so only one property
                    // word is consumed; "position" is stored as "order" so changeFake sees one
                    // name for it.
                    for (String word : new String[]{"name", "ping", "order", "position", "skin"}) {
                        if (what == null && line.matchWord(word)) {
                            what = word.equals("position") ? "order" : word;
                        }
                    }
                    if (what == null && line.matchWord("location")) {
                        what = "order";
                    }
                    if (what == null) {
                        throw line.error("Expected 'name', 'ping', 'order' or 'skin' after 'set tab'"
                            + ", as in  set tab ping of fake player \"Herobrine\" to 20");
                    }
                    line.expectWord("of");
                    line.expectWord("fake");
                    line.expectWord("player");
                    Node.Expression which = line.value();
                    line.expectWord("to");
                    Node.Expression value = line.expression();
                    // A copy is needed because what is reassigned above and so cannot be captured
                    // by the lambda.
                    String changed = what;
                    return context -> packets.changeFake(context, PacketSyntax.key(which, context), changed,
                        value.eval(context));
                }
                line.expectWord("send");
                line.expectWord("packet");
                Node.Expression packet = line.value();
                // Values come after "with", separated by commas; without "with" the packet is sent
                // with an empty list.
                List<Node.Expression> values = new ArrayList<>();
                if (line.matchWord("with")) {
                    do {
                        values.add(line.value());
                    } while (line.matchSymbol(","));
                }
                line.expectWord("to");
                Node.Expression viewer = line.audience();
                // The packet values are evaluated in written order before the packet name and the
                // viewer, and an empty name stops the statement with an error before anything is
                // sent.
                return context -> {
                    List<Object> given = new ArrayList<>();
                    for (Node.Expression each : values) {
                        given.add(each.eval(context));
                    }
                    String wanted = Values.text(packet.eval(context)).trim();
                    if (wanted.isEmpty()) {
                        throw new ScriptException("A packet is sent by its name, and this one is empty");
                    }
                    packets.send(context, wanted, given, PacketSyntax.name(viewer.eval(context)));
                };
            }
        });

        ZenleNixAPI.registerExpression(ADDON, new ZenleNixAPI.ExpressionRule() {
            public boolean matches(Reader line) {
                return line.peekWord("fake") && line.peekWordAt(1, "tab") && line.peekWordAt(2, "players")
                    || line.peekWord("packet") && line.peekWordAt(1, "names");
            }

            public Node.Expression parse(Reader line) {
                if (line.matchWord("packet")) {
                    line.expectWord("names");
                    // Each of these expressions calls the Packets method with the current context
                    // every time it is evaluated.
                    return packets::packetNames;
                }
                line.expectWord("fake");
                line.expectWord("tab");
                line.expectWord("players");
                return packets::fakeNames;
            }
        });
    }

    private static Node.Statement add(Reader line, Packets packets) {
        line.expectWord("fake");
        line.expectWord("tab");
        line.expectWord("player");
        Node.Expression which = line.value();
        // Slots: 0 display text, 1 skin, 2 ping, 3 order, 4 viewer; an option given twice keeps
        // the later value.
        Node.Expression[] given = new Node.Expression[5];
        // Options may come in any order until the line ends, and any other word ends parsing with
        // an error that lists the allowed forms.
        while (!line.atEnd()) {
            if (line.matchWord("named")) {
                given[0] = line.value();
            } else if (line.matchWord("with")) {
                if (line.matchWord("skin")) {
                    line.expectWord("of");
                    given[1] = line.value();
                } else if (line.matchWord("ping")) {
                    given[2] = line.value();
                } else if (line.matchWord("order")) {
                    given[3] = line.value();
                } else {
                    throw line.error("Expected 'skin of <name>', 'ping <number>' or 'order <number>' after 'with'");
                }
            } else if (line.matchWord("at")) {
                if (!line.matchWord("location")) {
                    line.expectWord("position");
                }
                // "at location" or "at position" fills the same slot as "with order", so in "with
                // order 2 at position 5" the order is 5.
                given[3] = line.value();
            } else if (line.matchWord("for")) {
                given[4] = line.audience();
            } else {
                throw line.error("After the name of a fake tab player comes 'named <text>', "
                    + "'with skin of <name>', 'with ping <number>', 'with order <number>' or 'for <who>'");
            }
        }
        // The skin name is trimmed but the display text is kept as written; ping and order go
        // through Values.toNumber, and absent options reach addFake as null.
        return context -> packets.addFake(context, key(which, context),
            given[0] == null ? null : Values.text(given[0].eval(context)),
            given[1] == null ? null : Values.text(given[1].eval(context)).trim(),
            given[2] == null ? null : Values.toNumber(given[2].eval(context)),
            given[3] == null ? null : Values.toNumber(given[3].eval(context)),
            given[4] == null ? null : name(given[4].eval(context)), given[4] != null);
    }
}
