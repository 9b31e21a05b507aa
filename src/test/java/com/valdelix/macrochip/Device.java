package com.valdelix.macrochip;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.valdelix.baselibrary.model.ConfigureInfo;

import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the drone's side of the device link, on this machine. It points the Wi-Fi gateway at
 * 127.0.0.1, takes the app's TCP connection and receives its UDP control frames.
 */
public class Device implements Closeable {
    private final ServerSocket server;
    private final DatagramSocket udp;
    private final WifiManager wifi;
    private Socket link;

    public Device() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), ConfigureInfo.TCP_PORT));
        server.setSoTimeout(10000);
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), ConfigureInfo.UDP_PORT));
        udp.setSoTimeout(3000);
        wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** Waits for the app's TCP connection (it retries every few seconds). */
    public void accept() throws IOException {
        link = server.accept();
        link.setSoTimeout(10000);
    }

    /** Sends a frame 0xFF 0xFE length type payload. */
    public void send(int type, int... payload) throws IOException {
        byte[] frame = new byte[4 + payload.length];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFE;
        frame[2] = (byte) payload.length;
        frame[3] = (byte) type;
        for (int i = 0; i < payload.length; i++) frame[4 + i] = (byte) payload[i];
        link.getOutputStream().write(frame);
    }

    /** Reads what the app sent over TCP. */
    public byte[] read(int length) throws IOException {
        byte[] data = new byte[length];
        InputStream in = link.getInputStream();
        for (int n = 0; n < length; ) n += Math.max(0, in.read(data, n, length - n));
        return data;
    }

    /** Drops the TCP connection, as a device that goes away. */
    public void drop() throws IOException {
        link.close();
    }

    /** The next control frame the app sends by UDP, as unsigned values. */
    public int[] frame() throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        udp.receive(packet);
        int[] frame = new int[packet.getLength()];
        for (int i = 0; i < frame.length; i++) frame[i] = packet.getData()[i] & 0xFF;
        return frame;
    }

    /** The first control frame within ten seconds that satisfies the test. */
    public int[] frameWhere(java.util.function.Predicate<int[]> test) throws IOException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            int[] frame = frame();
            if (test.test(frame)) return frame;
        }
        throw new AssertionError("no such control frame");
    }

    /** Also takes the gateway away again, so that this test's app stops calling. */
    @Override
    public void close() throws IOException {
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        if (link != null) link.close();
        server.close();
        udp.close();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
