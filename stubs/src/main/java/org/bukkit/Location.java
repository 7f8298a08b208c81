package org.bukkit;

/** Stand-in for the Bukkit server's place in a world. */
public record Location(double getX, double getY, double getZ) {
}
