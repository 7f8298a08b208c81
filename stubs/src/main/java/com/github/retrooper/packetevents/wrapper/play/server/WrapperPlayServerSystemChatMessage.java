package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import net.kyori.adventure.text.Component;

/** Stand-in for PacketEvents' packet that shows a message in the chat, or above the hot bar. */
public record WrapperPlayServerSystemChatMessage(boolean overlay, Component message) implements PacketWrapper {
}
