package com.github.retrooper.packetevents.util;

/** Stand-in for PacketEvents' place of three numbers. */
public record Vector3d(double x, double y, double z) {
}
