/*
 * Tests for the live-video control screen, built as Probe, a ControlActivity subclass that counts
 * and keeps delivered frames. setUp loads the shutter sound and clears the shadow sound pool's
 * history, so a finished photo can be counted as one playback of that sound. Each test opens
 * screens through open, which records every controller so tearDown can destroy them all. tearDown
 * also resets the static drone, customer, stream mode and FHSDK device state. Photos and videos
 * are checked on disk through SAVE_PATH, and picture turning through the position of a square in
 * the raw frame.
 */
package com.valdelix.macrochip.activity;

import static com.fh.lib.PlayInfo.DeviceType.*;
import static com.valdelix.baselibrary.model.DroneEnum.*;
import static com.valdelix.macrochip.Device.until;
import static com.valdelix.macrochip.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.*;
import com.fh.lib.*;
import com.valdelix.baselibrary.opengles.GLFrameRenderer;
import com.valdelix.baselibrary.utils.SoundPoolUtil;
import com.valdelix.macrochip.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import java.io.File;
import java.util.*;

/** The control screen: live video, photo and recording (buttons and device keys), album, picture turning, 3D and camera switch. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    /**
     * After the normal frame handling it stores the latest buffer and bumps a count. The fields
     * are volatile so that polls in until see what the frame-delivering thread wrote.
     */
    public static class Probe extends ControlActivity {
        volatile int frames;
        volatile byte[] frame;

        @Override
        public void onUpdateFrame(byte[] f, int w, int h) {
            super.onUpdateFrame(f, w, h);
            frame = f;
            frames++;
        }
    }

    /**
     * Every opened controller in order, so close(0) means the first screen a test opened.
     */
    final List<ActivityController<Probe>> built = new ArrayList<>();
    final MyApplication app = MyApplication.getInstance();
    org.robolectric.shadows.ShadowSoundPool pool;
    Device device;

    @Before
    public void setUp() {
        app.createFilePath();
        SoundPoolUtil.play(app, R.raw.mic_photograph); // loads the shutter sound
        // ReflectionHelpers reads the static pool so its shadow can record playbacks.
        pool = shadowOf((android.media.SoundPool) org.robolectric.util.ReflectionHelpers.getStaticField(SoundPoolUtil.class, "soundPool"));
        // Marked as loaded so later plays of the shutter sound are recorded; clearPlayed then
        // drops the setup play, so counts start at zero.
        pool.notifyResourceLoaded(R.raw.mic_photograph, true);
        pool.clearPlayed();
    }

    @After
    public void tearDown() throws Exception {
        for (int i = 0; i < built.size(); i++) close(i);
        if (device != null) device.close();
        MyApplication.droneEnum = no_drone;
        MyApplication.customerInfo = null;
        PlayInfo.streamMode = 0;
        // Resets the device to UDP_720 and V2.5.0, as several tests change the device type or
        // firmware.
        FHSDK.setDevice(UDP_720, "V2.5.0");
        FHSDK.init(app);
    }

    Probe open() {
        ActivityController<Probe> c = Robolectric.buildActivity(Probe.class).setup();
        built.add(c);
        // shown, so the chronometer ticks
        c.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        return c.get();
    }

    void close(int i) {
        // Screens a test has already closed are skipped, so tearDown does not destroy one twice.
        if (!built.get(i).get().isDestroyed()) built.get(i).pause().stop().destroy();
    }

    Probe streaming() throws Exception {
        Probe p = open();
        // A screen counts as streaming once progressBar1 is hidden.
        until(() -> gone(p, progressBar1));
        return p;
    }

    static View v(Activity p, int id) {
        return p.findViewById(id);
    }

    static boolean gone(Activity p, int id) {
        return v(p, id).getVisibility() == View.GONE;
    }

    static void click(Activity p, int id) {
        v(p, id).performClick();
    }

    static boolean recording(Probe p) {
        // The record button's tag holds the recording state as a Boolean.
        return (boolean) v(p, button_reco).getTag();
    }

    static void idleFor(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    static List<File> files(String end) {
        File[] f = new File(MyApplication.SAVE_PATH).listFiles((d, n) -> n.endsWith(end));
        // Sorted by name, which shots relies on to list the oldest photo first.
        Arrays.sort(f);
        return Arrays.asList(f);
    }

    /** The photos, oldest first, after n shutter sounds (each follows its file). */
    List<File> shots(int n) throws Exception {
        // Waits for the nth shutter sound rather than for files, because the sound comes after its
        // file is written.
        until(() -> pool.getResourcePlaybacks(R.raw.mic_photograph).size() == n);
        return files(".jpg");
    }

    static int size(File jpg) throws Exception {
        java.awt.image.BufferedImage i = javax.imageio.ImageIO.read(jpg);
        // Packs width and height into one int: 1280 by 720 gives 12800720, written 1280_0720 in
        // the asserts.
        return i.getWidth() * 10000 + i.getHeight();
    }

    /** The top row of the square; 720 - row - its size (90..150) upside down. */
    static int row(byte[] f) {
        int i = 0;
        while (f[i] != (byte) 235) i++;
        return i / 1280;
    }

    @Test
    public void liveVideo() throws Exception {
        // Each pass switches the SDK to a device type before opening a new screen.
        for (PlayInfo.DeviceType type : new PlayInfo.DeviceType[]{VGA2, MJ_VGA, UDP_720}) {
            FHSDK.setDevice(type, "V2.5.0");
            FHSDK.init(app);
            Probe p;
            synchronized (FHSDK.class) { // no frame yet
                p = open();
                // Inside the lock, only VGA2 has already hidden progressBar1 when the screen is
                // created.
                assertEquals(type == VGA2, gone(p, progressBar1));
            }
            until(() -> gone(p, progressBar1));
            idleFor(1000);
            // Only MJ_VGA hides imageBg; the other types keep it but at alpha 0.
            assertEquals(type == MJ_VGA, gone(p, imageBg));
            assertTrue(type == MJ_VGA || v(p, imageBg).getAlpha() == 0);
            // One second in, no frame has reached onUpdateFrame; after two more seconds, frames
            // must start to arrive.
            assertEquals(0, p.frames);
            idleFor(2000);
            until(() -> p.frames > 0);
            close(built.size() - 1);
            // Closing the screen must end the FHSDK-stream thread before the next device type is
            // tried.
            until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("FHSDK-stream")));
        }
    }

    @Test
    public void photo() throws Exception {
        Probe p = streaming();
        click(p, button_photo);
        // A second click within 600 ms of the first gives no photo; the 610 ms sleep then clears
        // that window.
        click(p, button_photo); // within 600 ms: none
        Thread.sleep(610);
        MyApplication.droneEnum = drone7; // 1080p photos
        click(p, button_photo);
        List<File> shots = shots(2);
        // ISO-8859-1 maps each byte to one char, so the regex checks that the file begins with FF
        // D8 and ends with FF D9, the JPEG start and end markers.
        assertTrue(new String(java.nio.file.Files.readAllBytes(shots.get(0).toPath()), "ISO-8859-1").matches("(?s)\u00ff\u00d8.*\u00ff\u00d9"));
        assertEquals(1280_0720, size(shots.get(0)));
        assertEquals(1920_1080, size(shots.get(1)));
        // An unlisted drone on a 1080p stream, firmware unknown: as sent.
        Thread.sleep(610);
        MyApplication.droneEnum = no_drone;
        PlayInfo.deviceType = UDP_1080;
        PlayInfo.firmwareVer = null;
        click(p, button_photo);
        assertEquals(1280_0720, size(shots(3).get(2)));
    }

    @Test
    public void record() throws Exception {
        Probe p = streaming();
        int[] dimmed = {button_photo, camera_switch_btn, music_btn};
        // Recording dims the photo, camera switch and music buttons until it stops.
        click(p, button_reco);
        until(() -> recording(p) && files(".mp4").get(0).length() > 3_000_000); // grows
        for (int id : dimmed) assertFalse(v(p, id).isEnabled());
        idleFor(1000);
        // One second of looper time moves the shown chronometer to 00:01; that is why open made
        // the window visible.
        assertEquals("00:01", ((TextView) v(p, video_time_chronometer)).getText());
        click(p, button_reco);
        until(() -> !recording(p));
        assertTrue(gone(p, video_time_chronometer));
        // After recording, the three buttons are back at full alpha.
        for (int id : dimmed) assertEquals(1, v(p, id).getAlpha(), 0);
        click(p, button_reco);
        until(() -> recording(p));
        close(0); // ends it: the next screen can record
        Probe q = open();
        click(q, button_reco);
        until(() -> recording(q));
    }

    @Test
    public void deviceKeys() throws Exception {
        device = new Device();
        Probe p = streaming();
        // The screen's connection is accepted before keys are sent. Key 1 in command 3 takes a
        // photo.
        device.accept();
        device.send(3, 1);
        shots(1);
        // Key 3 starts recording, key 4 ends it, and key 2 toggles it. Each pass expects the
        // opposite of the state before it was sent.
        for (int key : new int[]{3, 4, 2, 2}) { // start end toggle toggle
            boolean on = !recording(p);
            device.send(3, key);
            until(() -> recording(p) == on);
        }
    }

    @Test
    public void album() throws Exception {
        Probe p = streaming();
        click(p, button_photo);
        shots(1);
        click(p, button_reco);
        until(() -> recording(p));
        click(p, button_album);
        // Opening the album finishes the control screen; closing it ends the running recording.
        assertTrue(p.isFinishing());
        close(0); // ends the recording
        // The album is built from the intent the control screen started, and lists the video
        // first, then the photo.
        Activity m = Robolectric.buildActivity(com.photoalbum.activity.MediaActivity.class, shadowOf(p).getNextStartedActivity()).setup().get();
        ListView list = (ListView) shadowOf(m).getContentView();
        assertEquals(2, list.getCount());
        assertTrue((list.getItemAtPosition(0) + "" + list.getItemAtPosition(1)).matches("(?s)VID_.*IMG_.*"));
        m.onBackPressed();
        // Going back from the album starts the control screen again.
        assertEquals(ControlActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void revVrCameraBack() throws Exception {
        MyApplication.customerInfo = com.valdelix.macrochip.mode.CustomerInfo.analysis(new byte[]{-1, -2, 2, 6, 1, 1}); // two cameras
        GLFrameRenderer.vrMode = true; // left on by an earlier screen
        Probe p = streaming();
        assertFalse(gone(p, camera_switch_btn));
        idleFor(3000);
        // Waits until the square's top row is more than 120 from 300. Turned over, the row lands
        // near 600 - r: by the row javadoc it is 720 - r - size with size 90..150, so 570 - r to
        // 630 - r, within the delta of 60. Here r = 150 moves to about 450, far from where it was.
        until(() -> p.frame != null && Math.abs(row(p.frame) - 300) > 120);
        // The first pass turns picture turning, 3D and the second camera on, and the second pass
        // turns them all off.
        for (int on = 1; on >= 0; on--) {
            int r = row(p.frame), n = p.frames;
            click(p, button_rev);
            click(p, button_3d);
            click(p, camera_switch_btn);
            assertEquals(on == 1, GLFrameRenderer.vrMode);
            assertEquals(on == 1 ? R.drawable.ic_3d_on : R.drawable.ic_3d_off, shadowOf(v(p, button_3d).getBackground()).getCreatedFromResId());
            assertEquals(on, PlayInfo.streamMode);
            // The camera switch stays disabled after a switch and is enabled again within five
            // seconds of looper time.
            assertFalse(v(p, camera_switch_btn).isEnabled());
            // Waits for at least two new frames, so the frame checked comes after the clicks.
            until(() -> p.frames > n + 1);
            byte[] f = p.frame;
            assertEquals(600 - r, row(f), 60);
            assertEquals(on == 1, f[0] == 90 || f[1280 * 720 - 1] == 90);
            idleFor(5000);
            assertTrue(v(p, camera_switch_btn).isEnabled());
        }
        click(p, button_back);
        assertTrue(p.isFinishing());
    }
}
