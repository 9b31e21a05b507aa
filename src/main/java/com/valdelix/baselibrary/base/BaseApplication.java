/*
 * At startup it may chain a logging crash handler, then initializes FHSDK and starts a daemon
 * thread that keeps a TCP connection to the Wi-Fi gateway. That thread scans the byte stream for
 * 0xFF 0xFE, reads each frame and posts it to the main thread. There, onTcpReceiveData updates the
 * static droneEnum and countryCode, or passes remote-key presses to the AnalysisListener.
 * setCountryCode writes a type-0x02 frame on whichever socket is current, and writeUDPCmd sends
 * raw datagrams; both find the device through gateway().
 */
package com.valdelix.baselibrary.base;

import android.app.Application;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.listeners.AnalysisListener;
import com.valdelix.baselibrary.model.ConfigureInfo;
import com.valdelix.baselibrary.model.DroneEnum;
import com.valdelix.baselibrary.utils.LogUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Holds the device state and the link to the device, which is the Wi-Fi gateway: control frames go
 * out by UDP, and frames 0xFF 0xFE <length> <type> <payload of length bytes> go both ways over TCP.
 */
public class BaseApplication extends Application {
    /**
     * Set from type-0x01 frames; stays no_drone until one arrives, and when the byte names no
     * constant.
     */
    public static DroneEnum droneEnum = DroneEnum.no_drone;
    public static String countryCode;
    public static String SAVE_PATH;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AnalysisListener analysisListener;
    private DatagramSocket udpSocket;
    /**
     * volatile: written by the link thread and read by setCountryCode on the caller's thread; null
     * while not connected.
     */
    private volatile Socket tcpSocket;

    @Override
    public void onCreate() {
        super.onCreate();
        if (ConfigureInfo.CAUGHT_EXCEPTION) {
            // Keeping the previous handler and calling it after logging lets the platform's usual
            // crash handling still run.
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    LogUtils.e("crash in", t.getName(), e);
                    if (previous != null) previous.uncaughtException(t, e);
                }
            });
        }
        FHSDK.init(this);
        LogUtils.i("device", PlayInfo.deviceType, PlayInfo.firmwareVer);
        openTcpLink();
    }

    /**
     * Reads a frame from the device, on the main thread.
     */
    public void onTcpReceiveData(byte[] data) {
        // Frame layout: bytes 0 and 1 are the marker, byte 2 is the payload length, byte 3 is the
        // type, and the payload starts at 4.
        switch (data[3]) {
            case 0x01:
                droneEnum = DroneEnum.no_drone;
                for (DroneEnum drone : DroneEnum.values()) {
                    // Example: payload byte 5 gives "drone5", which matches DroneEnum.drone5; byte
                    // 4 matches no constant, so droneEnum stays no_drone. Bytes above 127 are
                    // negative here and also match none.
                    if (drone.name().equals("drone" + data[4])) droneEnum = drone;
                }
                break;
            case 0x02:
                // Two ASCII bytes from the start of the payload.
                countryCode = new String(data, 4, 2, StandardCharsets.US_ASCII);
                break;
            case 0x03:
                // Remote keys 1 to 4: photo, record toggle, record start, record end.
                if (analysisListener != null && data[4] >= 1 && data[4] <= 4) {
                    // Key n maps to CMD_PHOTOGRAPH + n - 1, so key 1 gives 2008 and key 4 gives
                    // 2011; this relies on the four constants being consecutive. The whole frame
                    // goes along.
                    analysisListener.data(ConfigureInfo.CMD_PHOTOGRAPH + data[4] - 1, data);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tells the device the country it flies in, and keeps the code.
     */
    public void setCountryCode(String code) {
        countryCode = code;
        byte[] text = code.getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[4 + text.length];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFE;
        // The length counts payload bytes only: "US" gives FF FE 02 02 'U' 'S'.
        frame[2] = (byte) text.length;
        frame[3] = 0x02;
        System.arraycopy(text, 0, frame, 4, text.length);
        // A local copy of the volatile field, so the null check and the write use the same socket
        // even if the link thread replaces it.
        Socket socket = tcpSocket;
        // With no link, the code is still kept in countryCode, but nothing is sent.
        if (socket == null) return;
        try {
            // Locking on the socket makes each call write its frame whole, one call after another.
            synchronized (socket) {
                socket.getOutputStream().write(frame);
            }
        } catch (IOException e) {
            LogUtils.e(e);
        }
    }

    public void setAnalysisListener(AnalysisListener listener) {
        analysisListener = listener;
    }

    /**
     * Sends one datagram to the device's control port.
     */
    public synchronized void writeUDPCmd(byte[] data) {
        InetAddress gateway = gateway();
        if (gateway == null) return;
        try {
            // One socket serves every datagram; the gateway is looked up on each call, so a
            // changed network is followed.
            if (udpSocket == null) udpSocket = new DatagramSocket();
            udpSocket.send(new DatagramPacket(data, data.length, gateway, ConfigureInfo.UDP_PORT));
        } catch (IOException e) {
            LogUtils.e(e);
        }
    }

    /**
     * The device's address: the Wi-Fi DHCP gateway, or null while there is none.
     */
    private InetAddress gateway() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo == null || dhcpInfo.gateway == 0) return null;
        int ip = dhcpInfo.gateway;
        try {
            return InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Keeps a TCP connection to the device, reopening it every few seconds after it drops.
     */
    private void openTcpLink() {
        Thread thread = new Thread("device-link") {
            @Override
            public void run() {
                // Each pass finds the gateway, connects within RECONNECT_MS, and reads frames
                // until an IOException; it then clears tcpSocket and sleeps RECONNECT_MS. With no
                // gateway, a pass only sleeps.
                while (true) {
                    InetAddress gateway = gateway();
                    if (gateway != null) {
                        try (Socket socket = new Socket()) {
                            socket.connect(new InetSocketAddress(gateway, ConfigureInfo.TCP_PORT), ConfigureInfo.RECONNECT_MS);
                            // With checkTcp set, a read that waits TCP_SILENCE_MS (3000 ms) with
                            // no byte throws. That ends readFrames and closes the socket, so a new
                            // connection is made.
                            socket.setSoTimeout(ConfigureInfo.checkTcp ? ConfigureInfo.TCP_SILENCE_MS : 0);
                            // Published only after connect succeeds, so setCountryCode never
                            // writes to an unconnected socket.
                            tcpSocket = socket;
                            readFrames(new DataInputStream(socket.getInputStream()));
                        } catch (IOException e) {
                            // Refused, dropped or silent: try again shortly.
                        }
                        // By this point try-with-resources has closed the socket; clearing the
                        // field stops further writes to it.
                        tcpSocket = null;
                    }
                    try {
                        Thread.sleep(ConfigureInfo.RECONNECT_MS);
                    } catch (InterruptedException e) {
                        // An interrupt ends the link thread for good.
                        return;
                    }
                }
            }
        };
        // Daemon, so this endless loop does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns only by throwing, on end of stream, timeout or close.
     */
    private void readFrames(DataInputStream in) throws IOException {
        int last = 0;
        while (true) {
            int b = in.readUnsignedByte();
            // last holds the previous byte, so a header is a 0xFF followed directly by a 0xFE.
            if (last == 0xFF && b == 0xFE) {
                int length = in.readUnsignedByte();
                final byte[] frame = new byte[4 + length];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFE;
                frame[2] = (byte) length;
                // Reads the type byte and the payload into index 3 onward. With length 2, three
                // bytes fill indices 3 to 5 of a 6-byte array.
                in.readFully(frame, 3, length + 1);
                // Each frame is a new array, so the posted Runnable has sole use of it.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTcpReceiveData(frame);
                    }
                });
                // Resets the scan, so the bytes of a finished frame cannot be taken as the start
                // of the next header.
                b = 0;
            }
            last = b;
        }
    }
}
