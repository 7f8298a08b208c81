/*
 * Checks the messages of lines the script words refuse, each run through ZenleNixAPI with a fresh
 * context so that the message of the ScriptException thrown can be compared.
 */
package dev.zenlenix.packets;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.runtime.ExecutionContext;
import org.junit.jupiter.api.Test;
import stubs.Console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The lines the script words refuse, and why. */
class PacketSyntaxTest {

    private static String refused(String line) {
        return assertThrows(ScriptException.class, () -> ZenleNixAPI.run(line, new ExecutionContext())).getMessage();
    }

    @Test
    void parseErrorsSayWhatIsWrong() throws Exception {
        Console.start("1.21.4", "Steve");
        // A quoted name of one space counts as empty.
        assertEquals("A fake tab player needs a name, and this one is empty", refused("add fake tab player \" \""));
        // Only the start of these messages is fixed.
        assertTrue(refused("add fake tab player Bob with hat").startsWith("Expected 'skin of <name>'"));
        assertTrue(refused("set tab colour of fake player Bob to red").startsWith("Expected 'name', 'ping'"));
        assertEquals("A packet is sent by its name, and this one is empty", refused("send packet \"\" to Steve"));
    }
}
