package com.fh.lib;

/**
 * Stand-in for the drone camera SDK's device info (a device): what the connected camera reported.
 * FHSDK.init fills deviceType and firmwareVer; FHSDK.switchCamera toggles streamMode.
 */
public class PlayInfo {
    public static DeviceType deviceType;
    public static String firmwareVer;
    public static String firVersion = "";
    public static int deviceId;
    public static int streamMode;

    public enum DeviceType {
        UDP_720, UDP_1080, HZ_5G_720_1, HZ_5G_720_2, HZ_5G_1080_1, HZ_5G_1080_2,
        MJ_VGA, VS_VGA, VGA2, VGA2_872ET_320_320, VGA2_872AT_640_640
    }
}
