package com.github.retrooper.packetevents.manager.server;

/** Stand-in for PacketEvents' server versions, oldest first. */
public enum ServerVersion {
    V_1_8_8, V_1_12_2, V_1_16_5, V_1_19_2, V_1_19_3, V_1_20_4, V_1_21_1, V_1_21_2, V_1_21_4;

    public boolean isNewerThanOrEquals(ServerVersion other) {
        return compareTo(other) >= 0;
    }
}
