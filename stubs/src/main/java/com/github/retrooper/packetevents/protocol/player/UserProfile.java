package com.github.retrooper.packetevents.protocol.player;

import java.util.List;
import java.util.UUID;

/** Stand-in for PacketEvents' game profile: an id, a name and the skin's properties. */
public record UserProfile(UUID uuid, String name, List<TextureProperty> getTextureProperties) {
}
