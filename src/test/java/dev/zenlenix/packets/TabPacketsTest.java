/*
 * Runs lines on servers on each side of the versions where the tab packets change. Below 1.19.3
 * the single player-info packet with an action goes out. From 1.19.3 separate update and remove
 * packets go out, and from 1.21.2 they carry the list order. run, got and row come from
 * HyperPacketsTest.
 */
package dev.zenlenix.packets;

import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfo;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import org.junit.jupiter.api.Test;
import stubs.Console;

import java.util.List;

import static dev.zenlenix.packets.HyperPacketsTest.got;
import static dev.zenlenix.packets.HyperPacketsTest.row;
import static dev.zenlenix.packets.HyperPacketsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/** The shape of the tab packets on each side of the versions where it changes. */
class TabPacketsTest {

    @Test
    void belowOneNineteenThreeTheLegacyPacketsGoOut() throws Exception {
        Console.start("1.19.2", "Steve");
        run("add fake tab player Bob with ping 5 with order 4", "set tab name of fake player Bob to Robert",
            "set tab order of fake player Bob to 6", "remove fake tab player Bob");
        List<Object> got = got("Steve");
        // Three packets: the add, the name change and the remove; the order change sends nothing
        // on this version.
        assertEquals(3, got.size());
        List<WrapperPlayServerPlayerInfo.Action> actions = List.of(WrapperPlayServerPlayerInfo.Action.ADD_PLAYER,
            WrapperPlayServerPlayerInfo.Action.UPDATE_DISPLAY_NAME, WrapperPlayServerPlayerInfo.Action.REMOVE_PLAYER);
        for (int i = 0; i < 3; i++) {
            WrapperPlayServerPlayerInfo packet = (WrapperPlayServerPlayerInfo) got.get(i);
            assertEquals(actions.get(i), packet.action());
            // Each packet carries the whole row, so ping 5 is in the name change and the remove
            // too.
            assertEquals(5, packet.playerDataList().get(0).ping());
        }
    }

    @Test
    void fromOneNineteenThreeUpdateAndRemoveWithoutTheOrder() throws Exception {
        Console.start("1.19.3", "Steve");
        run("add fake tab player Bob with order 4", "set tab order of fake player Bob to 6",
            "remove fake tab player Bob");
        List<Object> got = got("Steve");
        // Again the order change sends nothing, and the add carries order 0, not 4.
        assertEquals(2, got.size());
        assertEquals(0, row(got.get(0)).listOrder());
        assertInstanceOf(WrapperPlayServerPlayerInfoRemove.class, got.get(1));
    }

    @Test
    void fromOneTwentyOneTwoTheOrderIsSent() throws Exception {
        Console.start("1.21.2", "Steve");
        run("add fake tab player Bob with order 4");
        // At 1.21.2 exactly, the order check is already true.
        assertEquals(4, row(got("Steve").get(0)).listOrder());
    }
}
