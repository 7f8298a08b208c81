package com.github.retrooper.packetevents.util.adventure;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/** Stand-in for PacketEvents' text helper, handing on to Adventure's legacy serializer. */
public final class AdventureSerializer {

    private AdventureSerializer() {
    }

    /** Text with § colour codes as a component. */
    public static Component fromLegacyFormat(String text) {
        return LegacyComponentSerializer.legacySection().deserialize(text);
    }
}
