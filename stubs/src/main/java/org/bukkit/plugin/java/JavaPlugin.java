package org.bukkit.plugin.java;

/** Stand-in for the Bukkit server's plug-in base class: the server creates it and enables it. */
public abstract class JavaPlugin {

    public void onEnable() {
    }
}
