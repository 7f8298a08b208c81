package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Stand-in for PacketEvents' packet that shows another block at a block place. */
public record WrapperPlayServerBlockChange(Vector3i blockPosition, int blockId) implements PacketWrapper {
}
