package com.github.retrooper.packetevents.util;

/** Stand-in for PacketEvents' block place of three whole numbers. */
public record Vector3i(int x, int y, int z) {
}
