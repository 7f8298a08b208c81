package com.github.retrooper.packetevents.protocol.player;

/** Stand-in for PacketEvents' game modes. */
public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
