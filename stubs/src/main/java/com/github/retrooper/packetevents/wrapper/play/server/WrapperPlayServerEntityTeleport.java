package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Stand-in for PacketEvents' packet that moves an entity to a place. */
public record WrapperPlayServerEntityTeleport(int entityId, Vector3d position, float yaw, float pitch,
                                              boolean onGround) implements PacketWrapper {
}
