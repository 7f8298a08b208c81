/*
 * Starts the addon as the server would, with a version and the players online, runs script lines
 * through ZenleNixAPI and reads back the packets each player got. run fails the test on any line
 * that returns false, with the line as the message. got reads the list that sendPacket adds to for
 * a player, and row takes the first entry of an update packet.
 */
package dev.zenlenix.packets;

import com.github.retrooper.packetevents.util.adventure.AdventureSerializer;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerKeepAlive;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate.Action;
import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.runtime.ExecutionContext;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.Console;

import java.util.EnumSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a job: the addon started as the server starts it, lines run through ZenleNix, and
 *  the packets the players got read back. */
class HyperPacketsTest {

    /**
     * One context shared by every line of every test.
     */
    private static final ExecutionContext CONTEXT = new ExecutionContext();

    private Object plugin;

    @BeforeEach
    void start() throws Exception {
        // 1.21.4 is past both version checks in onEnable, so rows go as update and remove packets
        // with their list order.
        plugin = Console.start("1.21.4", "Steve", "Alex");
    }

    static void run(String... lines) {
        for (String line : lines) {
            assertTrue(ZenleNixAPI.run(line, CONTEXT), line);
        }
    }

    static List<Object> got(String player) {
        return Bukkit.getPlayerExact(player).packets;
    }

    /** The one row of a player-info update packet. */
    static WrapperPlayServerPlayerInfoUpdate.PlayerInfo row(Object packet) {
        return ((WrapperPlayServerPlayerInfoUpdate) packet).entries().get(0);
    }

    @Test
    void startRegistersTheWords() {
        // The words reach the plug-in this start made.
        run("add fake tab player Bob");
        // assertInstanceOf also returns the plugin cast, so fakeNames can be called on it.
        assertEquals(List.of("Bob"), assertInstanceOf(HyperPackets.class, plugin).fakeNames(CONTEXT));
    }

    @Test
    void addShowsTheRowWithEachClause() {
        run("add fake tab player Bob named \"&aHi\" with skin of Alex with ping 20.6 with order 2 for Steve");
        // 'for Steve' means Alex got nothing.
        assertEquals(List.of(), got("Alex"));
        WrapperPlayServerPlayerInfoUpdate.PlayerInfo bob = row(got("Steve").get(0));
        Player alex = Bukkit.getPlayerExact("Alex");
        assertEquals("Bob", bob.gameProfile().name());
        // The & code arrives as a § colour code.
        assertEquals(AdventureSerializer.fromLegacyFormat("§aHi"), bob.displayName());
        assertEquals(alex.texture, bob.gameProfile().getTextureProperties().get(0).getValue());
        assertEquals(alex.signature, bob.gameProfile().getTextureProperties().get(0).getSignature());
        // A ping of 20.6 rounds to 21.
        assertEquals(21, bob.latency());
        assertEquals(2, bob.listOrder());
        // Added again without 'for', the row keeps its id and is shown to everyone.
        run("add fake tab player Bob at location 4", "add fake tab player Cy at position 5");
        WrapperPlayServerPlayerInfoUpdate.PlayerInfo again = row(got("Alex").get(0));
        // Added again, the row keeps its first id.
        assertEquals(bob.gameProfile().uuid(), again.gameProfile().uuid());
        // With no 'named', the display name goes back to the row's name.
        assertEquals(AdventureSerializer.fromLegacyFormat("Bob"), again.displayName());
        assertEquals(List.of(4, 5), List.of(again.listOrder(), row(got("Alex").get(1)).listOrder()));
        // An unknown skin player and an unknown viewer both fail the line.
        assertThrows(ScriptException.class, () -> run("add fake tab player Dan with skin of Nobody"));
        assertThrows(ScriptException.class, () -> run("add fake tab player Dan for Nobody"));
    }

    @Test
    void setChangesWhatTheRowShows() {
        run("add fake tab player Bob", "set tab name of fake player Bob to Robert",
            "set tab ping of fake player Bob to 30", "set tab location of fake player Bob to 9",
            "set tab skin of fake player Bob to Steve");
        List<Object> got = got("Alex");
        // Six packets: the add, three single changes, and then a remove and an add for the skin.
        assertEquals(6, got.size());
        // Each change sends only the action for its own field.
        assertEquals(EnumSet.of(Action.UPDATE_DISPLAY_NAME), ((WrapperPlayServerPlayerInfoUpdate) got.get(1)).actions());
        assertEquals(AdventureSerializer.fromLegacyFormat("Robert"), row(got.get(1)).displayName());
        assertEquals(EnumSet.of(Action.UPDATE_LATENCY), ((WrapperPlayServerPlayerInfoUpdate) got.get(2)).actions());
        assertEquals(30, row(got.get(2)).latency());
        assertEquals(EnumSet.of(Action.UPDATE_LIST_ORDER), ((WrapperPlayServerPlayerInfoUpdate) got.get(3)).actions());
        assertEquals(9, row(got.get(3)).listOrder());
        // The skin: the row goes, then comes back with it.
        assertEquals(List.of(row(got.get(0)).gameProfile().uuid()),
            ((WrapperPlayServerPlayerInfoRemove) got.get(4)).profileIds());
        assertEquals(Bukkit.getPlayerExact("Steve").texture,
            row(got.get(5)).gameProfile().getTextureProperties().get(0).getValue());
        assertThrows(ScriptException.class, () -> run("set tab ping of fake player Nobody to 1"));
    }

    @Test
    void removeTakesRowsAwayForOneOrAll() {
        run("add fake tab player Bob", "add fake tab player Cy for Alex",
            "remove fake tab player Bob for Steve", "remove fake tab player Cy for Alex",
            "remove all fake tab players");
        // Trace: Steve got Bob's add and then Bob's remove for him alone. Alex got Bob's add, Cy's
        // add, Cy's remove and, from 'remove all', Bob's remove; Cy was by then shown to no one.
        assertEquals(2, got("Steve").size());
        assertInstanceOf(WrapperPlayServerPlayerInfoRemove.class, got("Steve").get(1));
        List<Object> alex = got("Alex");
        assertEquals(4, alex.size());
        assertEquals(List.of(row(alex.get(1)).gameProfile().uuid()),
            ((WrapperPlayServerPlayerInfoRemove) alex.get(2)).profileIds());
        assertEquals(List.of(row(alex.get(0)).gameProfile().uuid()),
            ((WrapperPlayServerPlayerInfoRemove) alex.get(3)).profileIds());
        // After remove all, the map is empty.
        assertEquals(List.of(), ZenleNixAPI.evaluate("fake tab players", CONTEXT));
    }

    @Test
    void fakeTabPlayersInTheOrderAdded() {
        run("add fake tab player Bob", "add fake tab player Ann", "add fake tab player Bob named Robert");
        // Adding Bob again keeps his first place, ahead of Ann.
        assertEquals(List.of("Bob", "Ann"), ZenleNixAPI.evaluate("fake tab players", CONTEXT));
    }

    @Test
    void packetNamesAreThoseOfThePacketEventsJar() {
        // The names come from the packet classes on the class path, in alphabetical order.
        assertEquals(List.of("BlockChange", "DestroyEntities", "EntityAnimation", "EntityTeleport", "KeepAlive",
            "PlayerInfo", "PlayerInfoRemove", "PlayerInfoUpdate", "SystemChatMessage"),
            ZenleNixAPI.evaluate("packet names", CONTEXT));
    }

    @Test
    void sendMakesThePacketForThePlayer() {
        // The loose name keep-alive finds KeepAlive, and 7 becomes its value.
        run("send packet keep-alive with 7 to Steve");
        assertEquals(List.of(new WrapperPlayServerKeepAlive(7)), got("Steve"));
        assertEquals("There is no packet named entity; near it are EntityAnimation, EntityTeleport.",
            assertThrows(ScriptException.class, () -> run("send packet entity with 1 to Steve")).getMessage());
        assertEquals("That packet cannot be made this way: the packet KeepAlive takes  whole number.",
            assertThrows(ScriptException.class, () -> run("send packet KeepAlive with a to Steve")).getMessage());
        // The packet is found, but the player is not online.
        assertThrows(ScriptException.class, () -> run("send packet KeepAlive with 1 to Nobody"));
    }
}
