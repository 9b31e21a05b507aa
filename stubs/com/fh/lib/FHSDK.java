package com.fh.lib;

import android.content.Context;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Stand-in for the drone camera's native SDK (a device): init reports the device (UDP_720,
 * "V2.5.0", or what setDevice gave before). A stream thread sends I420 frames (~15 fps) of a plain
 * grey picture with a bright square bouncing across it, and code 5 after the first frame (not on
 * MJ_VGA / VS_VGA). The square grows and shrinks slowly between 90 and 150 px (1 px a frame, from
 * 120), as a target that comes nearer and goes away. It saves snapshots as JPEG files in the shot
 * path, appends the frames it sends to a recording file, switches camera (streamMode and the
 * background change) and turns its picture upside down. Runs on the host, so it uses javax.imageio
 * for the JPEG.
 */
public class FHSDK {
    public static long handle;

    /** Receives the stream, on the stream thread. */
    public interface Callback {
        void onFrame(byte[] i420, int width, int height);

        void onCode(int code);
    }

    private static final int SQUARE = 120; // the square's middle size; it grows and shrinks by 30 px

    private static PlayInfo.DeviceType type = PlayInfo.DeviceType.UDP_720;
    private static String firmware = "V2.5.0";
    private static String shotPath;
    // State below is guarded by FHSDK.class.
    private static Thread stream;
    private static Callback callback;
    private static boolean rev;
    private static byte[] latest;
    private static int latestW, latestH;
    private static OutputStream record;
    private static int recordW, recordH;

    /** The device init reports; a run calls it before init. */
    public static void setDevice(PlayInfo.DeviceType deviceType, String firmwareVer) {
        type = deviceType;
        firmware = firmwareVer;
    }

    public static void init(Context context) {
        PlayInfo.deviceType = type;
        PlayInfo.firmwareVer = firmware;
        handle = 1;
    }

    public static void setShotPath(long handle, String path) {
        shotPath = path;
    }

    /** Starts sending frames to cb; a stream already running stops. */
    public static synchronized void startStream(final Callback cb) {
        callback = cb;
        stream = new Thread("FHSDK-stream") {
            @Override
            public void run() {
                sendFrames(this, cb);
            }
        };
        stream.setDaemon(true);
        stream.start();
    }

    /** Stops the stream if it is still cb's. */
    public static synchronized void stopStream(Callback cb) {
        if (callback == cb) {
            stream = null;
            callback = null;
        }
    }

    private static void sendFrames(Thread self, Callback cb) {
        PlayInfo.DeviceType t = PlayInfo.deviceType;
        int w = 640, h = 480;
        if (t.name().contains("1080")) {
            w = 1920;
            h = 1080;
        } else if (t.name().contains("720")) {
            w = 1280;
            h = 720;
        }
        for (int n = 0; ; n++) {
            byte[] frame;
            synchronized (FHSDK.class) {
                if (stream != self) return;
                frame = picture(n, w, h, PlayInfo.streamMode == 1, rev);
                latest = frame;
                latestW = w;
                latestH = h;
                if (record != null) {
                    try {
                        record.write(scale(frame, w, h, recordW > 0 ? recordW : w, recordH > 0 ? recordH : h));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            cb.onFrame(frame, w, h);
            if (n == 0 && t != PlayInfo.DeviceType.MJ_VGA && t != PlayInfo.DeviceType.VS_VGA) {
                cb.onCode(5);
            }
            try {
                Thread.sleep(66);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Frame n: background (grey, or dark blue for the second camera) and the white square, s px. */
    private static byte[] picture(int n, int w, int h, boolean second, boolean upsideDown) {
        int s = SQUARE - 30 + bounce(n + 30, 60), most = SQUARE + 30;
        // the square grows and shrinks about its centre
        int x = bounce(n * 8, w - most) + (most - s) / 2, y = bounce(n * 5, h - most) + (most - s) / 2;
        int u = w * h, v = u + u / 4;
        byte[] f = new byte[u * 3 / 2];
        Arrays.fill(f, 0, u, (byte) (second ? 90 : 128));
        Arrays.fill(f, u, v, (byte) (second ? 160 : 128));
        Arrays.fill(f, v, f.length, (byte) (second ? 100 : 128));
        for (int r = y; r < y + s; r++) {
            Arrays.fill(f, r * w + x, r * w + x + s, (byte) 235);
        }
        for (int r = y / 2; r < (y + s) / 2; r++) {
            Arrays.fill(f, u + r * w / 2 + x / 2, u + r * w / 2 + (x + s) / 2, (byte) 128);
            Arrays.fill(f, v + r * w / 2 + x / 2, v + r * w / 2 + (x + s) / 2, (byte) 128);
        }
        if (upsideDown) {
            // Reversing each plane turns the picture by 180 degrees.
            reverse(f, 0, u);
            reverse(f, u, v);
            reverse(f, v, f.length);
        }
        return f;
    }

    private static int bounce(int p, int range) {
        p %= 2 * range;
        return p < range ? p : 2 * range - p;
    }

    private static void reverse(byte[] f, int from, int to) {
        for (int i = from, j = to - 1; i < j; i++, j--) {
            byte b = f[i];
            f[i] = f[j];
            f[j] = b;
        }
    }

    /** Nearest-neighbour scaling of an I420 frame. */
    private static byte[] scale(byte[] f, int w, int h, int ow, int oh) {
        if (w == ow && h == oh) return f;
        byte[] o = new byte[ow * oh * 3 / 2];
        scalePlane(f, 0, w, h, o, 0, ow, oh);
        scalePlane(f, w * h, w / 2, h / 2, o, ow * oh, ow / 2, oh / 2);
        scalePlane(f, w * h * 5 / 4, w / 2, h / 2, o, ow * oh * 5 / 4, ow / 2, oh / 2);
        return o;
    }

    private static void scalePlane(byte[] s, int so, int sw, int sh, byte[] d, int dof, int dw, int dh) {
        for (int y = 0; y < dh; y++) {
            int row = so + (int) ((long) y * sh / dh) * sw;
            for (int x = 0; x < dw; x++) {
                d[dof + y * dw + x] = s[row + (int) ((long) x * sw / dw)];
            }
        }
    }

    /**
     * Writes the latest frame, scaled to width x height (0, 0: as sent), as a JPEG named with a
     * timestamp in the shot path. Null when no frame has been sent yet.
     */
    public static File snapshot(int width, int height) throws IOException {
        byte[] f;
        int w, h;
        synchronized (FHSDK.class) {
            f = latest;
            w = latestW;
            h = latestH;
        }
        if (f == null) return null;
        if (width <= 0 || height <= 0) {
            width = w;
            height = h;
        }
        byte[] s = scale(f, w, h, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] rgb = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        int uo = width * height, vo = uo + uo / 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = (y / 2) * (width / 2) + x / 2;
                int yy = s[y * width + x] & 0xFF, u = (s[uo + c] & 0xFF) - 128, v = (s[vo + c] & 0xFF) - 128;
                rgb[y * width + x] = clamp(yy + (359 * v >> 8)) << 16
                        | clamp(yy - (88 * u + 183 * v >> 8)) << 8
                        | clamp(yy + (454 * u >> 8));
            }
        }
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
        File file = new File(shotPath, name);
        if (!ImageIO.write(image, "jpg", file)) throw new IOException("no JPEG writer");
        return file;
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : c > 255 ? 255 : c;
    }

    /**
     * Starts recording into path: the bytes of audioPath (the sound, may be null) first, then each
     * frame sent, scaled to width x height (0, 0: as sent). False when already recording.
     */
    public static synchronized boolean startRecord(String path, String audioPath, int width, int height) throws IOException {
        if (record != null) return false;
        OutputStream out = new FileOutputStream(path);
        if (audioPath != null) {
            Files.copy(new File(audioPath).toPath(), out);
        }
        record = out;
        recordW = width;
        recordH = height;
        return true;
    }

    /** False when nothing was recording. */
    public static synchronized boolean stopRecord() throws IOException {
        if (record == null) return false;
        record.close();
        record = null;
        return true;
    }

    /** Toggles PlayInfo.streamMode 0/1; the next frame shows the other camera's background. */
    public static synchronized void switchCamera() {
        PlayInfo.streamMode = PlayInfo.streamMode == 1 ? 0 : 1;
    }

    /** Turns the picture upside down, or back; true when now upside down. */
    public static synchronized boolean switchRev() {
        rev = !rev;
        return rev;
    }
}
