package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Stand-in for PacketEvents' packet that takes entities out of sight. */
public record WrapperPlayServerDestroyEntities(int... entityIds) implements PacketWrapper {
}
