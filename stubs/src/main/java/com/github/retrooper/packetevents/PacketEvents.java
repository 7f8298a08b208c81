package com.github.retrooper.packetevents;

/** Stand-in for PacketEvents' entry point: the API the server set up. */
public final class PacketEvents {

    private static PacketEventsAPI api;

    private PacketEvents() {
    }

    public static PacketEventsAPI getAPI() {
        return api;
    }

    public static void setAPI(PacketEventsAPI set) {
        api = set;
    }
}
