package com.renvirix.ganesh.utils;

/**
 * Flags shared across the app's parts for the life of the process.
 */
public class AppFlags {

    /**
     * Set by BackgroundMedia when a repeat limit or a timed session ends, so the next start
     * counts from 1 again.
     */
    public static boolean connected = false;
}
