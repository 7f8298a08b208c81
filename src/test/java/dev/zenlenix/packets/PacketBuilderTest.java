/*
 * Checks PacketBuilder apart from scripts: find and near match loose packet names, convert turns
 * one script value into a wanted Java type, and build makes a whole packet. The builder is given
 * the started addon as its lookup, so player names turn into entity ids and places. kinds exists
 * only so that kind can hand convert generic types such as Optional<Integer>.
 */
package dev.zenlenix.packets;

import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.util.adventure.AdventureSerializer;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityAnimation.EntityAnimationType;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerKeepAlive;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate.Action;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.Console;

import java.lang.reflect.Type;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Finding packets by the names a script writes, and making their parts from a script's values. */
class PacketBuilderTest {

    private PacketBuilder builder;
    private int steve;

    @BeforeEach
    void start() throws Exception {
        // The addon is the builder's lookup, which is why the cast is needed.
        builder = new PacketBuilder(getClass().getClassLoader(), (HyperPackets) Console.start("1.21.4", "Steve"));
        // Steve's entity id, to compare with what a player name converts to.
        steve = Bukkit.getPlayerExact("Steve").getEntityId();
    }

    /** Kinds a packet's parts may have. */
    static void kinds(Optional<Integer> maybe, List<Integer> list, int[] array) {
    }

    private static Type kind(int index) throws NoSuchMethodException {
        // Index 0, 1 and 2 give Optional<Integer>, List<Integer> and int[].
        return PacketBuilderTest.class.getDeclaredMethod("kinds", Optional.class, List.class, int[].class)
            .getGenericParameterTypes()[index];
    }

    /** What the builder gives for a value that does not fit: a bare Object. */
    private void refused(Object value, Type type) {
        // A value that does not fit comes back as a plain Object, not as null or an exception.
        assertEquals(Object.class, builder.convert(value, type).getClass());
    }

    @Test
    void findsPacketsByLooseNames() {
        // Case, spaces and dashes are ignored, and so is the "Play Server" part of the class name.
        assertEquals(WrapperPlayServerKeepAlive.class, builder.find("Play Server Keep-Alive"));
        assertNull(builder.find("hat"));
        // "player info updates" finds no packet exactly but comes close to two.
        assertEquals(List.of("PlayerInfo", "PlayerInfoUpdate"), builder.near("player info updates"));
        // An empty name is near nothing.
        assertEquals(List.of(), builder.near(""));
    }

    @Test
    void numbersRoundAndNamesGiveEntities() {
        // 2.5 rounds to 3, and "2.7" as text gives 3L.
        assertEquals(3, builder.convert(2.5, int.class));
        assertEquals(3L, builder.convert("2.7", long.class));
        // A player name given for an int becomes that player's entity id.
        assertEquals(steve, builder.convert("Steve", int.class));
        refused("Nobody", int.class);
    }

    @Test
    void enumsByWordsAndPosition() throws Exception {
        assertEquals(EntityAnimationType.CRITICAL_HIT, builder.convert("critical hit", EntityAnimationType.class));
        // A number picks a constant by its position; 9.0 has none, so it is refused.
        assertEquals(EntityAnimationType.WAKE_UP, builder.convert(1.7, EntityAnimationType.class));
        refused(9.0, EntityAnimationType.class);
        // The type of the first parameter of the first constructor, used as the set of actions.
        Type actions = WrapperPlayServerPlayerInfoUpdate.class.getConstructors()[0].getGenericParameterTypes()[0];
        // Items are taken by words or by position, so 0.0 gives ADD_PLAYER.
        assertEquals(EnumSet.of(Action.ADD_PLAYER, Action.UPDATE_LATENCY),
            builder.convert(List.of("update-latency", 0.0), actions));
    }

    @Test
    void noneListsAndArrays() throws Exception {
        // "None" gives an empty Optional, and "5" as text gives Optional.of(5).
        assertEquals(Optional.empty(), builder.convert("None", kind(0)));
        assertEquals(Optional.of(5), builder.convert("5", kind(0)));
        assertEquals(List.of(1, steve), builder.convert(List.of(1.0, "Steve"), kind(1)));
        // A single value becomes a one-item list.
        assertEquals(List.of(3), builder.convert(3.0, kind(1)));
        // One item that does not fit refuses the whole list.
        refused(List.of(1.0, "Nobody"), kind(1));
        assertArrayEquals(new int[]{1, 2}, (int[]) builder.convert(List.of(1.0, 2.0), kind(2)));
    }

    @Test
    void placesFromThreeNumbersOrAPlayer() {
        // Block places take each number's floor: 1.5, -0.5 and 2.0 give 1, -1 and 2.
        assertEquals(new Vector3i(1, -1, 2), builder.convert(List.of(1.5, -0.5, 2.0), Vector3i.class));
        // A player name gives that player's location.
        assertEquals(new Vector3d(0.5, 64, 0.5), builder.convert("Steve", Vector3d.class));
        refused(List.of(1.0, 2.0), Vector3d.class);
    }

    @Test
    void textTakesColourCodesAndRefusesListsAndTrueFalse() {
        // The trailing & has no code after it and stays as it is.
        assertEquals(AdventureSerializer.fromLegacyFormat("§cHi &"), builder.convert("&cHi &", Component.class));
        // 5.0 as text is "5", with no decimal part.
        assertEquals("5", builder.convert(5.0, String.class));
        refused(List.of("a"), String.class);
        refused(true, String.class);
    }

    @Test
    void buildSpreadsTheRestOverAVarargsPart() {
        Class<?> destroy = WrapperPlayServerDestroyEntities.class;
        // Loose values fill the varargs part, a single list fills it the same way, and no values
        // give an empty array.
        assertArrayEquals(new int[]{1, 2, 3},
            ((WrapperPlayServerDestroyEntities) builder.build(destroy, List.of(1.0, 2.0, 3.0))).entityIds());
        assertArrayEquals(new int[]{4, 5},
            ((WrapperPlayServerDestroyEntities) builder.build(destroy, List.of(List.of(4.0, 5.0)))).entityIds());
        assertArrayEquals(new int[0], ((WrapperPlayServerDestroyEntities) builder.build(destroy, List.of())).entityIds());
    }
}
