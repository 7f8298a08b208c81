package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Stand-in for PacketEvents' packet that plays an animation of an entity. */
public record WrapperPlayServerEntityAnimation(int entityId, EntityAnimationType type) implements PacketWrapper {

    public enum EntityAnimationType {
        SWING_MAIN_ARM, WAKE_UP, SWING_OFF_HAND, CRITICAL_HIT, MAGIC_CRITICAL_HIT
    }
}
