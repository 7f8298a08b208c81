package com.github.retrooper.packetevents.wrapper;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.lang.reflect.Array;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for PacketEvents' packet: each packet of the stand-in is a record of its values. */
public interface PacketWrapper {

    /** A packet, or a value in it, as its name and its values, text with its & codes. */
    static String describe(Object value) {
        if (value instanceof Component) {
            return "\"" + LegacyComponentSerializer.legacyAmpersand().serialize((Component) value) + "\"";
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> all = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                all.add(Array.get(value, i));
            }
            value = all;
        }
        List<String> parts = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object each : (Collection<?>) value) {
                parts.add(describe(each));
            }
            return parts.toString();
        }
        if (!(value instanceof Record)) {
            return String.valueOf(value);
        }
        try {
            for (RecordComponent part : value.getClass().getRecordComponents()) {
                parts.add(part.getName() + "=" + describe(part.getAccessor().invoke(value)));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return value.getClass().getSimpleName().replace("WrapperPlayServer", "") + parts;
    }
}
