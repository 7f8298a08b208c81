package com.github.retrooper.packetevents.protocol.player;

/** Stand-in for PacketEvents' profile property, such as a skin's texture and its signature. */
public record TextureProperty(String name, String getValue, String getSignature) {
}
