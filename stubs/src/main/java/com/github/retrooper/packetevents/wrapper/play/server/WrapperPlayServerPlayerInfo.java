/*
 * Holds only the packet's values; PacketEvents' wrapper also reads and writes its bytes.
 */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import net.kyori.adventure.text.Component;

import java.util.List;

/** Stand-in for PacketEvents' tab list packet before 1.19.3: one action for all its rows. */
public record WrapperPlayServerPlayerInfo(Action action, List<PlayerData> playerDataList)
    implements PacketWrapper {

    public enum Action {
        ADD_PLAYER, UPDATE_GAME_MODE, UPDATE_LATENCY, UPDATE_DISPLAY_NAME, REMOVE_PLAYER
    }

    public record PlayerData(Component displayName, UserProfile userProfile, GameMode gameMode, int ping) {
    }
}
