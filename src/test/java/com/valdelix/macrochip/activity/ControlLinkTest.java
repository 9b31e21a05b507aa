/*
 * Robolectric tests of ControlActivity's device link, with the Device helper playing the drone's
 * side on loopback. Most tests open the activity, show the sticks with button_hide so UDP control
 * frames start flowing, drive touches and clicks, and then wait for a frame that matches a
 * predicate. A control frame is 11 unsigned bytes: 0xFF, 0x08, eight payload bytes and a checksum.
 * tearDown destroys the activity, closes the device and resets the static MyApplication fields and
 * the FHSDK device, so that no test's state carries into the next.
 */
package com.valdelix.macrochip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.model.DroneEnum;
import com.valdelix.macrochip.Device;
import com.valdelix.macrochip.MyApplication;
import com.valdelix.macrochip.R;
import com.valdelix.macrochip.mode.CustomerInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ControlLinkTest {
    private Device device;
    private ActivityController<ControlActivity> controller;
    private ControlActivity activity;

    @Before
    public void setUp() throws IOException {
        // Binds the TCP and UDP ports and points the gateway at loopback before any activity
        // opens.
        device = new Device();
        MyApplication.getInstance().createFilePath();
    }

    @After
    public void tearDown() throws IOException {
        if (controller != null) controller.pause().stop().destroy();
        device.close();
        MyApplication.droneEnum = DroneEnum.no_drone;
        MyApplication.countryCode = null;
        MyApplication.customerInfo = null;
        // Restores V2.5.0, because mirroredFirmwareSendsXValuesReversed switches the SDK to
        // V2.4.0.
        FHSDK.setDevice(PlayInfo.DeviceType.UDP_720, "V2.5.0");
    }

    private void open() {
        // setup() runs create, start and resume, and the idle then flushes work posted to the main
        // looper.
        controller = Robolectric.buildActivity(ControlActivity.class).setup();
        activity = controller.get();
        Device.idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Device.idle();
    }

    /**
     * Coordinates are local to the view; no idle follows, because frameWhere idles the looper
     * before each receive.
     */
    private void touch(int id, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void later(long ms) {
        // Advances the paused looper's clock so that delayed resets posted by the activity run
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void deviceFramesSetTheModelCountryKeysAndCustomer() throws Exception {
        device.accept();
        // Model frame with value 7, then country as the two characters 'F','R', then the customer
        // frame; the test waits only on the customer, the last one sent, before checking all
        // three.
        device.send(0x01, 7);
        device.send(0x02, 'F', 'R');
        device.send(0x06, 1, 1, 0, 0);
        Device.until(() -> MyApplication.customerInfo != null);
        assertEquals(DroneEnum.drone7, MyApplication.droneEnum);
        assertEquals("FR", MyApplication.countryCode);
        assertEquals(CustomerInfo.CustomerEnum.HAN_NUO_WEI, MyApplication.customerInfo.getCustomerEnum());
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_switch_btn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_audio).getVisibility());

        // A model the app does not know is no drone; the link comes back after the device drops it.
        device.drop();
        // Device.accept waits up to ten seconds while the app connects again.
        device.accept();
        device.send(0x01, 4);
        Device.until(() -> MyApplication.droneEnum == DroneEnum.no_drone);
        // Remote key 2 (record toggle) reaches ControlActivity as code 2009.
        device.send(0x03, 2);
        // The tag of button_reco turns true once remote key 2 has toggled recording.
        Device.until(() -> (boolean) activity.findViewById(R.id.button_reco).getTag());
        click(R.id.button_reco);
    }

    @Test
    public void controlStreamCarriesSticksTrimsAndModes() throws Exception {
        open();
        click(R.id.button_hide);
        // Waits for the resting frame, whose byte 2 is 0 before any stick is touched.
        int[] frame = device.frameWhere(f -> f[2] == 0);
        assertEquals(11, frame.length);
        assertEquals(0xFF, frame[0]);
        assertEquals(0x08, frame[1]);
        int sum = 0;
        for (int i = 1; i < 10; i++) sum += frame[i];
        // Checksum: 0xFF minus the sum of bytes 1 to 9, masked to one byte.
        assertEquals((0xFF - sum) & 0xFF, frame[10]);
        // Resting values: byte 3 is 63, byte 4 is 64, and the three trims in bytes 6 to 8 are 16
        // each.
        assertEquals(63, frame[3]);
        assertEquals(64, frame[4]);
        assertEquals(16, frame[6]);
        assertEquals(16, frame[7]);
        assertEquals(16, frame[8]);

        // The left stick pressed at its top centre and the right stick at its right edge are
        // expected to give byte 2 = 254 and byte 5 = 127.
        touch(R.id.rocker_left, MotionEvent.ACTION_DOWN, 75, 0);
        touch(R.id.rocker_right, MotionEvent.ACTION_DOWN, 150, 75);
        // Each trim press moves its trim by one from 16: byte 6 up to 17, bytes 7 and 8 down to
        // 15.
        touch(R.id.trim_left, MotionEvent.ACTION_DOWN, 145, 15);
        touch(R.id.trim_right, MotionEvent.ACTION_DOWN, 5, 15);
        touch(R.id.trim_side, MotionEvent.ACTION_DOWN, 15, 5);
        click(R.id.button_speed);
        click(R.id.button_speed);
        click(R.id.button_hidemore);
        click(R.id.button_nohead);
        // Byte 9 is expected to be 0x12 once speed has been clicked twice and headless mode is on.
        frame = device.frameWhere(f -> f[2] == 254 && f[5] == 127 && f[9] == 0x12);
        assertEquals(17, frame[6]);
        assertEquals(15, frame[7]);
        assertEquals(15, frame[8]);

        click(R.id.button_g_right);
        // button_g_right sets bit 0x40 of byte 6 for one second; advancing the clock by a second
        // clears it.
        device.frameWhere(f -> (f[6] & 0x40) != 0);
        later(1000);
        device.frameWhere(f -> (f[6] & 0x40) == 0);
        // A second click on button_hidemore hides the headless button again.
        click(R.id.button_hidemore);
        assertEquals(View.GONE, activity.findViewById(R.id.button_nohead).getVisibility());

        click(R.id.button_hide);
        int left = 0;
        try {
            // After the sticks are hidden, frame() soon times out (the UDP timeout is three
            // seconds); fewer than 100 frames means the stream stopped, although frames already in
            // flight may still arrive.
            for (; left < 100; left++) device.frame();
        } catch (SocketTimeoutException stopped) {
            // Hiding the sticks stopped the stream.
        }
        assertTrue(left < 100);
    }

    @Test
    public void mirroredFirmwareSendsXValuesReversed() throws Exception {
        FHSDK.setDevice(PlayInfo.DeviceType.UDP_720, "V2.4.0");
        // Init again so that the V2.4.0 version takes effect before the activity opens.
        FHSDK.init(RuntimeEnvironment.getApplication());
        open();
        click(R.id.button_hide);
        touch(R.id.rocker_right, MotionEvent.ACTION_DOWN, 150, 75);
        // Mirroring sends each X value from the opposite end: the right stick at the right edge
        // gives byte 5 = 0 instead of 127.
        int[] frame = device.frameWhere(f -> f[5] == 0);
        // The resting byte 3 becomes 127 - 63, and trim byte 6 becomes 32 - 16, which is again 16.
        assertEquals(127 - 63, frame[3]);
        assertEquals(32 - 16, frame[6]);
    }

    @Test
    public void altitudeHoldFlightButtonsHoldTheirBitsForASecond() throws Exception {
        open();
        click(R.id.button_hide);
        click(R.id.button_atmospheric);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_tofly).getVisibility());
        // Altitude hold sets bit 0x80 of byte 6 and puts bytes 2 and 3 at 126 and 63.
        device.frameWhere(f -> (f[6] & 0x80) != 0 && f[2] == 126 && f[3] == 63);

        click(R.id.button_tofly);
        device.frameWhere(f -> f[9] == 0x40);
        later(500);
        // Land within a second of take-off: the take-off reset must not cut the landing short.
        click(R.id.button_toland);
        // 1100 ms after take-off, byte 9 must still carry the landing bit 0x80, and the land
        // button stays disabled while it does.
        later(600);
        device.frameWhere(f -> f[9] == 0x80);
        assertFalse(activity.findViewById(R.id.button_toland).isEnabled());
        // About 1100 ms after landing, byte 9 is back to 0 and the button is enabled again.
        later(500);
        device.frameWhere(f -> f[9] == 0);
        assertTrue(activity.findViewById(R.id.button_toland).isEnabled());

        click(R.id.button_stop);
        device.frameWhere(f -> f[9] == 0x20);
        later(1000);
        device.frameWhere(f -> f[9] == 0);

        // 360 roll: armed by the button, sent once the right stick passes 32/96, for 11 frames.
        click(R.id.button_switch_video);
        touch(R.id.rocker_right, MotionEvent.ACTION_DOWN, 150, 75);
        // The right stick at its edge passes the threshold, so the armed roll starts; the loop
        // counts consecutive frames with bit 0x04, and afterwards the tag shows the roll disarmed.
        device.frameWhere(f -> (f[9] & 0x04) != 0);
        int rolls = 1;
        while ((device.frame()[9] & 0x04) != 0) {
            Device.idle();
            rolls++;
        }
        assertTrue("roll frames: " + rolls, rolls >= 11);
        assertFalse((boolean) activity.findViewById(R.id.button_switch_video).getTag());
    }

    @Test
    public void gravityControlMovesTheRightStick() throws Exception {
        open();
        click(R.id.button_hide);
        click(R.id.button_g);
        // Without an accelerometer, the first click only shows this toast.
        assertEquals("device not support SensorManager", ShadowToast.getTextOfLatestToast());

        SensorManager sensors = activity.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        click(R.id.button_g);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{-10f, 10f, 0f}).build());
        device.frameWhere(f -> f[4] == 0 && f[5] == 127);
    }

    @Test
    public void trajectoryPathDrivesBytesFourAndFiveThenReturnsToTheMiddle() throws Exception {
        open();
        click(R.id.button_hide);
        click(R.id.button_atmospheric);
        click(R.id.button_guiji);
        // The path goes right from (20,75) to (60,75), then up to (60,20); the rightward part
        // gives byte 5 = 127, and a second later the stick is back at 64/63.
        touch(R.id.track_fly_tv, MotionEvent.ACTION_DOWN, 20, 75);
        touch(R.id.track_fly_tv, MotionEvent.ACTION_MOVE, 60, 75);
        touch(R.id.track_fly_tv, MotionEvent.ACTION_MOVE, 60, 20);
        touch(R.id.track_fly_tv, MotionEvent.ACTION_UP, 60, 20);
        device.frameWhere(f -> f[5] == 127 && f[4] == 64);
        later(1000);
        device.frameWhere(f -> f[5] == 63 && f[4] == 64);
    }
}
