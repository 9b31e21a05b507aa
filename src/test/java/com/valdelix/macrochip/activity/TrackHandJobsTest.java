/*
 * Robolectric tests for the control screen's object tracking and hand gestures, run against a
 * simulated Device. Each screen test calls start to build ControlActivity for a drone model. It
 * then drives the screen with clicks, touch events and messages posted straight to its handler.
 * The checks cover pixels drawn on the tracking overlay, view visibility, which helper threads are
 * alive, and bytes of the control frames the device reads. end undoes the static state that start
 * and the tests change, so one test cannot leak into the next. The last test runs
 * DetectorHandThread on its own, with a handler that records message codes.
 */
package com.valdelix.macrochip.activity;

import static android.os.Looper.getMainLooper;
import static com.valdelix.macrochip.Device.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.*;
import android.media.SoundPool;
import android.os.Handler;
import android.view.*;
import android.widget.TextView;

import com.fh.lib.FHSDK;
import com.valdelix.baselibrary.model.DroneEnum;
import com.valdelix.baselibrary.utils.SoundPoolUtil;
import com.valdelix.macrochip.*;
import com.valdelix.macrochip.sdk.JNIManage;
import com.valdelix.macrochip.thread.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.function.IntPredicate;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackHandJobsTest {
    private ActivityController<ControlActivity> controller;
    private ControlActivity activity;
    /**
     * Created in start before the activity is set up, and closed in end after the activity is
     * destroyed.
     */
    private Device device;

    private void start(DroneEnum model) throws Exception {
        // The static drone model is set before the activity is built, and end sets it back to
        // no_drone.
        MyApplication.droneEnum = model;
        MyApplication.getInstance().createFilePath();
        device = new Device();
        activity = (controller = Robolectric.buildActivity(ControlActivity.class).setup()).get();
        // Runs three seconds of main-looper time so that tasks the screen posts at startup have
        // run before the test goes on.
        idle(3000);
    }

    @After
    public void end() throws Exception {
        // Null checks cover a test that fails before start or never calls it; the last test builds
        // no activity.
        if (controller != null) controller.pause().stop().destroy();
        if (device != null) device.close();
        MyApplication.droneEnum = DroneEnum.no_drone;
        // The shown hand is static, so a gesture set by one test would otherwise be seen by the
        // next.
        JNIManage.setShownHand(JNIManage.NONE);
    }

    private static void idle(int ms) {
        // Moves Robolectric's main-looper clock forward and runs the tasks that fall due; no real
        // time passes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Reads a private field by reflection; o is null for a static field.
     */
    private static Object get(Class<?> k, String name, Object o) throws Exception {
        Field f = k.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static boolean alive(Class<?> k) {
        // Scans every live thread in the JVM, so it is true while any thread of type k has not yet
        // ended.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(k::isInstance);
    }

    private View follow() {
        // The second child of the content root's first child: the overlay that box draws and that
        // the drag in the tracking test is sent to.
        return ((ViewGroup) ((ViewGroup) view(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    /**
     * Bounding box of the matching pixels in a row-major array of width w, where index i is point
     * (i % w, i / w); with w = 800, i = 1605 is (5, 2). right and bottom hold the largest matching
     * x and y, not one past them. Returns null if no pixel matches.
     */
    private static Rect where(int[] p, int w, IntPredicate t) {
        Rect r = null;
        for (int i = 0; i < p.length; i++)
            if (t.test(p[i])) {
                if (r == null) r = new Rect(i % w, i / w, i % w, i / w);
                r.union(i % w, i / w);
            }
        return r;
    }

    // where FollowView draws this colour
    private Rect box(int color) {
        // 800 by 480, the same scale that square maps the video frame onto, so the two kinds of
        // Rect can be compared.
        Bitmap b = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        follow().draw(new Canvas(b));
        int[] p = new int[800 * 480];
        b.getPixels(p, 0, 800, 0, 0, 800, 480);
        // The match is exact, so blended edge pixels are left out; null means the overlay did not
        // draw that colour at all.
        return where(p, 800, x -> x == color);
    }

    // the square in the latest frame, on screen
    private static Rect square() {
        try {
            // Takes a 200 by 120 snapshot of the latest frame and keeps pixels whose low (blue)
            // byte is above 200. Each value is multiplied by four to reach 800 by 480, so snapshot
            // point (50, 30) becomes (200, 120).
            File f = FHSDK.snapshot(200, 120);
            int[] p = ImageIO.read(f).getRGB(0, 0, 200, 120, null, 0, 200);
            f.delete();
            Rect r = where(p, 200, x -> (x & 0xFF) > 200);
            return new Rect(r.left * 4, r.top * 4, r.right * 4, r.bottom * 4);
        } catch (Exception e) {
            // Checked exceptions are wrapped so square can be called inside until lambdas.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void trackingFollowsTheSquare() throws Exception {
        start(DroneEnum.drone10);
        View go = view(R.id.track_go_btn);
        // Entering tracking mode draws the yellow overlay, hides the left stick, disables hand
        // detection and starts both tracking threads.
        view(R.id.track_btn).performClick();
        assertNotNull(box(Color.YELLOW));
        assertEquals(View.GONE, view(R.id.rocker_left).getVisibility());
        assertFalse(view(R.id.detector_hand_btn).isEnabled());
        assertTrue(alive(TrackThread.class) && alive(TrackCalculationThread.class));
        device.frame();

        Rect s = square(); // drag a box around it
        for (int e = 0; e < 2; e++)
            follow().dispatchTouchEvent(MotionEvent.obtain(0, 0, e, s.centerX() + e * 112 - 56, s.centerY() + e * 112 - 56, 0));
        // The go button appears once the selection is taken as a target; its first green box is
        // kept to show later that the box moved.
        until(() -> go.getVisibility() == View.VISIBLE);
        Rect first = box(Color.GREEN);
        // it moves off with the square inside
        until(() -> box(Color.GREEN).contains(square().centerX(), square().centerY())
                && !box(Color.GREEN).contains(first.centerX(), first.centerY()));

        // Following starts, and the left stick comes back.
        go.performClick();
        assertEquals(View.VISIBLE, view(R.id.rocker_left).getVisibility());
        view(R.id.button_atmospheric).performClick(); // left stick at 63
        int[] sent;
        // the right stick's centre (64) until tracking steers byte 4; no result handled yet
        do sent = device.frame(); while (sent[4] == 64);
        assertTrue("drone10's distance in 24..102", sent[4] >= 25 && sent[4] <= 103);
        device.frameWhere(f -> f[4] == 63 && f[6] != 0x90 && f[2] != 128);
        // the square changes size: byte 4 moves off 63 and comes back
        device.frameWhere(f -> f[4] != 63);
        device.frameWhere(f -> f[4] == 63);

        // Waits until the square is more than 150 pixels from x = 400, the middle of the 800-wide
        // screen.
        until(() -> Math.abs(square().centerX() - 400) > 150);
        view(R.id.button_rev).performClick(); // target gone
        until(() -> "目标丢失！".equals(ShadowToast.getTextOfLatestToast()));
        view(R.id.button_rev).performClick();
        idle(300);
        // After the second press and 300 ms, the target box and the go button are both gone.
        assertNull(box(Color.GREEN));
        assertEquals(View.GONE, go.getVisibility());

        // Leaving tracking mode removes the yellow overlay, re-enables hand detection and lets
        // both threads end.
        view(R.id.track_btn).performClick();
        idle(1000);
        assertNull(box(Color.YELLOW));
        assertTrue(view(R.id.detector_hand_btn).isEnabled());
        until(() -> !alive(TrackThread.class) && !alive(TrackCalculationThread.class));
    }

    private static void result(Handler h, int left) {
        // Posts a 180601 tracking result. The averaging test's comment counts its centre as left +
        // 50: left 100 gives 150 and left 1000 gives 1050. Device.idle follows so the message is
        // handled before the caller goes on.
        h.obtainMessage(180601, new int[]{left, 310, 100, 100}).sendToTarget();
        Device.idle();
    }

    @Test
    public void windowOfThreeIsAveragedAndClearedAndFollowingTimesOut() throws Exception {
        start(DroneEnum.drone2);
        View go = view(R.id.track_go_btn);
        view(R.id.track_btn).performClick();
        Handler h = (Handler) get(ControlActivity.class, "myHandler", activity);
        // Two results, then a zero left that is dropped, so the window is still short of three and
        // go stays hidden. The third valid result fills it.
        result(h, 100);
        result(h, 100);
        result(h, 0); // zero: dropped
        assertEquals(View.GONE, go.getVisibility());
        result(h, 100);
        assertEquals(View.VISIBLE, go.getVisibility());
        // 180600 empties the window, so two new results are not enough and the screen reports the
        // target lost instead.
        h.sendEmptyMessage(180600);
        result(h, 100);
        result(h, 100);
        assertEquals("目标丢失！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, go.getVisibility());
        idle(300);
        // After 300 ms, three fresh results fill the window again so following can start.
        for (int i = 0; i < 3; i++) result(h, 100);
        go.performClick();
        view(R.id.button_atmospheric).performClick();
        // centres 150, 150, 1050 average 450: rotate 7; three of 1050: rotate 32
        result(h, 1000);
        device.frameWhere(f -> f[6] == (0x80 | 7) && f[4] == 63 && f[2] == 128);
        result(h, 1000);
        result(h, 1000);
        device.frameWhere(f -> f[6] == (0x80 | 32) && f[4] == 63 && f[2] == 128);
        // With no result for a second of looper time, following stops and a frame with byte 6 at
        // 0x90, byte 4 at 64 and byte 2 at 126 is sent.
        idle(1000);
        assertEquals("停止跟随", ShadowToast.getTextOfLatestToast());
        device.frameWhere(f -> f[6] == 0x90 && f[4] == 64 && f[2] == 126);
    }

    @Test
    public void handGesturesCountDownPhotographAndRecord() throws Exception {
        start(DroneEnum.drone2);
        view(R.id.detector_hand_btn).performClick();
        // Hand detection and tracking exclude each other, so the track button is disabled.
        assertFalse(view(R.id.track_btn).isEnabled());
        TextView count = (TextView) view(R.id.hand_count_down_tv);
        File dir = new File(MyApplication.SAVE_PATH);
        // The file count is taken before the palm is shown, so exactly one new file marks the
        // photo.
        int files = dir.list().length;
        JNIManage.setShownHand(JNIManage.PALM);
        // A palm starts a countdown of 3, 2, 1, one step per second of looper time, with the
        // countdown sound.
        until(() -> "3".equals(count.getText().toString()));
        idle(1000);
        assertEquals("2", count.getText().toString());
        // The pool is a static field of SoundPoolUtil, read with a null instance.
        SoundPool pool = (SoundPool) get(SoundPoolUtil.class, "soundPool", null);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.countdown));
        idle(1000);
        assertEquals("1", count.getText().toString());
        JNIManage.setShownHand(JNIManage.RECORD); // unseen until re-armed
        // The real sleep gives the detector thread time to run, since idle only moves the main
        // looper.
        Thread.sleep(300);
        idle(1000);
        until(() -> dir.list().length == files + 1); // the photo
        assertFalse((boolean) view(R.id.button_reco).getTag());
        // Recording starts about 1.2 seconds of looper time after the photo, not at once.
        idle(1200);
        until(() -> (boolean) view(R.id.button_reco).getTag());

        view(R.id.detector_hand_btn).performClick();
        assertTrue(view(R.id.track_btn).isEnabled());
        // Switching detection off re-enables tracking and lets the detector thread finish.
        until(() -> !alive(DetectorHandThread.class));
    }

    private static void feed(DetectorHandThread t) throws Exception {
        // Six bytes is the 4:2:0 size for 2 by 2: four luma bytes and two chroma bytes. The 150 ms
        // sleep lets the thread handle them, and Device.idle then delivers anything it posted.
        t.setYuvInfo(new byte[6], 2, 2);
        Thread.sleep(150);
        Device.idle();
    }

    @Test
    public void gestureCountsTwiceInARowAndPalmWaitsForRecordingEnd() throws Exception {
        List<Integer> got = new ArrayList<>();
        // The handler only records message codes, so the test sees what the thread reports with no
        // activity present.
        DetectorHandThread hand = new DetectorHandThread(new Handler(getMainLooper(), m -> got.add(m.what)));
        hand.start();
        JNIManage.setShownHand(JNIManage.PALM);
        feed(hand);
        // One palm is not enough; the same gesture must be seen on two feeds in a row before
        // 180501 is sent.
        assertTrue(got.isEmpty());
        feed(hand);
        hand.setRecording(true);
        hand.setAction(true);
        // While recording with action set, a palm sends no photo message.
        feed(hand); // no photo while recording
        JNIManage.setShownHand(JNIManage.RECORD);
        feed(hand);
        feed(hand);
        // Only the first palm pair and the second record feed produced a message.
        assertEquals(Arrays.asList(180501, 180502), got);
        // Stops the detector thread so it does not outlive the test.
        hand.cancel();
    }
}
