package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;
import java.util.UUID;

/** Stand-in for PacketEvents' packet that takes rows out of the tab list, from 1.19.3. */
public record WrapperPlayServerPlayerInfoRemove(List<UUID> profileIds) implements PacketWrapper {
}
