package com.valdelix.baselibrary.model;

/**
 * Switches and constants of the base library and of the device link.
 */
public class ConfigureInfo {
    /** Installs the base library's own crash handler in BaseApplication.onCreate. */
    public static boolean CAUGHT_EXCEPTION = true;
    /** True: a TCP link that stays silent for TCP_SILENCE_MS is dropped and reopened. */
    public static boolean checkTcp = true;

    /** The device (the Wi-Fi gateway) takes control frames on this UDP port... */
    public static final int UDP_PORT = 40100;
    /** ...and talks in 0xFF 0xFE framed messages on this TCP port. */
    public static final int TCP_PORT = 40101;
    public static final int TCP_SILENCE_MS = 3000;
    public static final int RECONNECT_MS = 2000;

    /** Remote keys 1 to 4 of a type-0x03 frame, as handed to AnalysisListener.data. */
    public static final int CMD_PHOTOGRAPH = 2008;
    public static final int CMD_RECORD = 2009;
    public static final int CMD_RECORD_START = 2010;
    public static final int CMD_RECORD_END = 2011;
}
