/*
 * Holds only the packet's values as a record, whereas PacketEvents' wrapper also reads and writes
 * the packet's bytes.
 */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import net.kyori.adventure.text.Component;

import java.util.EnumSet;
import java.util.List;

/** Stand-in for PacketEvents' packet that adds or changes tab rows, from 1.19.3. */
public record WrapperPlayServerPlayerInfoUpdate(EnumSet<Action> actions, List<PlayerInfo> entries)
    implements PacketWrapper {

    public enum Action {
        ADD_PLAYER, INITIALIZE_CHAT, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY,
        UPDATE_DISPLAY_NAME, UPDATE_LIST_ORDER
    }

    /** One row; the list order is sent from 1.21.2. */
    public record PlayerInfo(UserProfile gameProfile, boolean listed, int latency, GameMode gameMode,
                             Component displayName, Object chatSession, int listOrder) {

        public PlayerInfo(UserProfile gameProfile, boolean listed, int latency, GameMode gameMode,
                          Component displayName, Object chatSession) {
            this(gameProfile, listed, latency, gameMode, displayName, chatSession, 0);
        }
    }
}
