package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.protocol.player.TextureProperty;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import org.bukkit.entity.Player;

import java.util.List;

/** Stand-in for PacketEvents' API on the stand-in server: the server's version, and the players
 *  packets go to. */
public final class PacketEventsAPI {

    private final ServerManager server;
    private final PlayerManager players = new PlayerManager();

    public PacketEventsAPI(ServerVersion version) {
        server = new ServerManager(version);
    }

    public ServerManager getServerManager() {
        return server;
    }

    public PlayerManager getPlayerManager() {
        return players;
    }

    public static final class ServerManager {
        private final ServerVersion version;

        ServerManager(ServerVersion version) {
            this.version = version;
        }

        public ServerVersion getVersion() {
            return version;
        }
    }

    public static final class PlayerManager {
        /** Puts the packet on the player's list of packets received. */
        public void sendPacket(Object player, PacketWrapper packet) {
            ((Player) player).packets.add(packet);
        }

        /** The connection of a player, with the profile and skin the player joined with. */
        public User getUser(Object player) {
            Player who = (Player) player;
            return new User(new UserProfile(who.getUniqueId(), who.getName(),
                List.of(new TextureProperty("textures", who.texture, who.signature))));
        }
    }
}
