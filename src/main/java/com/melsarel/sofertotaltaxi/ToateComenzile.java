package com.melsarel.sofertotaltaxi;

/**
 * Holds the time stamp that Map.StartComenziVechi sets beside ComenziVechi's; no screen uses it.
 */
public class ToateComenzile {
    public static long lastRunComenzi = 0;
}
