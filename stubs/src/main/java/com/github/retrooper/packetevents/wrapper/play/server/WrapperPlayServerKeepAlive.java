package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Stand-in for PacketEvents' keep-alive packet. */
public record WrapperPlayServerKeepAlive(long id) implements PacketWrapper {
}
