package dev.zenlenix.runtime;

/** Stand-in for ZenleNix's state of one running script; the addon only hands it on. */
public final class ExecutionContext {
}
