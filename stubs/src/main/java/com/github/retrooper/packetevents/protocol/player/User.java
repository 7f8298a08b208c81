package com.github.retrooper.packetevents.protocol.player;

/** Stand-in for PacketEvents' connection of one player. */
public record User(UserProfile getProfile) {
}
