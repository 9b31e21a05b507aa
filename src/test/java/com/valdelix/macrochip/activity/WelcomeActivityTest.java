/*
 * Tests for the welcome screen: the version text, the storage permission path into the control
 * screen, the help pages, the hidden log list, and the country code exchanged with a simulated
 * Device. Geo replaces Geocoder so each test picks the phone's country through a static field.
 * Started activities are read from the shadow's queue by opened, and permission answers go through
 * answer, which grants and then pauses and resumes the screen. tearDown resets the country code,
 * the FHSDK device, the default locale and the device connection.
 */
package com.valdelix.macrochip.activity;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.*;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.activity.LogListActivity;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.macrochip.Device;
import com.valdelix.macrochip.MyApplication;
import com.valdelix.macrochip.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WelcomeActivityTest.Geo.class)
public class WelcomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Saved so tearDown can restore the default locale that the help-page test changes.
     */
    private final Locale locale = Locale.getDefault();
    private ActivityController<WelcomeActivity> c;
    private Device dev;

    @Implements(Geocoder.class)
    public static class Geo {
        static String country;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int n) {
            Address a = new Address(Locale.US);
            a.setCountryCode(country);
            return Collections.singletonList(a);
        }
    }

    @After
    public void tearDown() throws Exception {
        if (c != null) c.pause().stop().destroy();
        MyApplication.countryCode = null;
        FHSDK.setDevice(PlayInfo.DeviceType.UDP_720, "V2.5.0");
        Locale.setDefault(locale);
        if (dev != null) dev.close();
    }

    private WelcomeActivity start() {
        c = Robolectric.buildActivity(WelcomeActivity.class).setup();
        return c.get();
    }

    /** The user answers the permission dialog. */
    private void answer(String... granted) {
        // Passing no permission is a refusal. The screen is then paused and resumed, as when a
        // system dialog closes, and Device.idle runs what follows.
        shadowOf(app).grantPermissions(granted);
        c.pause().resume();
        Device.idle();
    }

    /** The activity opened, the permission dialog aside. */
    private Intent opened() {
        Intent o = null;
        // Drains the whole queue and keeps the last intent that names a component, so the
        // permission request is passed over; returns null if none does.
        for (Intent i; (i = shadowOf(c.get()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null) o = i;
        return o;
    }

    private static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void versionTextShowsTheFirmwareTheDeviceReports() {
        TextView version = start().findViewById(R.id.version_tv);
        idleFor(300);
        // The text combines the app version and the firmware FHSDK reports.
        assertEquals("app ver: 2.1.7\nfirmware ver: V2.5.0", version.getText().toString());
        // Closed, the screen refreshes no more.
        c.pause().stop().destroy();
        c = null;
        // The firmware changes after the screen is destroyed, and 600 ms later the text is
        // unchanged.
        PlayInfo.firmwareVer = "V2.6.0";
        idleFor(600);
        assertEquals("app ver: 2.1.7\nfirmware ver: V2.5.0", version.getText().toString());
    }

    @Test
    public void startWithStorageGrantedMakesTheFolderAndOpensControl() throws Exception {
        start().findViewById(R.id.button_start).performClick();
        answer(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // Granting storage creates a folder named after the app under external storage. SAVE_PATH
        // is that path with a trailing slash, while FHSDK's private shotPath has none.
        File dir = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
        assertTrue(dir.isDirectory());
        assertEquals(dir.getAbsolutePath() + "/", MyApplication.SAVE_PATH);
        Field shot = FHSDK.class.getDeclaredField("shotPath");
        shot.setAccessible(true);
        assertEquals(dir.getAbsolutePath(), shot.get(null));
        assertEquals(ControlActivity.class.getName(), opened().getComponent().getClassName());
    }

    @Test
    public void helpPagesSwipeAndCloseWithBack() {
        start().findViewById(R.id.button_help).performClick();
        HelpImagePageActivity h = Robolectric.buildActivity(HelpImagePageActivity.class, opened()).setup().get();
        ViewPager vp = h.contentVp;
        vp.beginFakeDrag();
        // A fake drag left by 80% of the pager width turns to page 1, and the indicator follows.
        vp.fakeDragBy(-vp.getWidth() * 0.8f);
        vp.endFakeDrag();
        idleFor(1000);
        assertEquals(1, vp.getCurrentItem());
        assertEquals(1, h.indicatorView.getCurrent());
        h.backBtn.performClick();
        assertTrue(h.isFinishing());
    }

    @Test
    public void helpPagesFollowLanguageAndFirmware() {
        for (String fw : new String[]{"V2.5.0", "V8.0-XL"}) {
            for (String lang : new String[]{"en", "zh", "ja"}) {
                Locale.setDefault(new Locale(lang));
                FHSDK.setDevice(PlayInfo.DeviceType.UDP_720, fw);
                FHSDK.init(app);
                ActivityController<HelpImagePageActivity> h = Robolectric.buildActivity(HelpImagePageActivity.class).setup();
                ViewPager vp = h.get().contentVp;
                PagerAdapter a = vp.getAdapter();
                // Every language and firmware pair gives four pages.
                assertEquals(4, a.getCount());
                for (int p = 0; p < 4; p++) {
                    a.destroyItem(vp, p, null);
                    View page = (View) a.instantiateItem(vp, p);
                    int id = shadowOf(page.getBackground()).getCreatedFromResId();
                    // Chinese drops the language tag and any firmware other than V2.5.0 adds _xl.
                    // For example, ja page 2 on V8.0-XL is img_ja_help2_xl, and zh page 1 on
                    // V2.5.0 is img_help1.
                    String name = (lang.equals("zh") ? "img_help" : "img_" + lang + "_help") + (p + 1) + (fw.equals("V2.5.0") ? "" : "_xl");
                    assertEquals(name, app.getResources().getResourceEntryName(id));
                }
                h.pause().stop().destroy();
            }
        }
    }

    @Test
    public void sixQuickTapsOnTheVersionOpenTheLogList() throws Exception {
        View version = start().findViewById(R.id.version_tv);
        for (int i = 0; i < 5; i++) version.performClick();
        // A gap of 510 ms restarts the count, so five more taps open nothing and only the sixth
        // quick tap does.
        Thread.sleep(510);
        for (int i = 0; i < 5; i++) version.performClick();
        assertNull(opened());
        version.performClick();
        LogListActivity log = Robolectric.buildActivity(LogListActivity.class, opened()).setup().get();
        List<String> lines = LogUtils.getLines();
        // The list shows log lines newest first, hence the reversal before comparing.
        Collections.reverse(lines);
        ListAdapter shown = ((ListView) ((ViewGroup) log.findViewById(android.R.id.content)).getChildAt(0)).getAdapter();
        assertEquals(lines.size(), shown.getCount());
        for (int i = 0; i < lines.size(); i++) assertEquals(lines.get(i), shown.getItem(i));
        // One line logs the device type and firmware set for the test.
        assertTrue(lines.stream().anyMatch(s -> s.endsWith("device UDP_720 V2.5.0")));
    }

    /** The device reports DE; the phone is in phone. */
    private void deviceReportsDE(String phone) throws Exception {
        Geo.country = phone;
        // A last known GPS location gives the screen a position, so the stubbed geocoder is asked
        // for the phone's country.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation("gps", new Location("gps"));
        start();
        dev = new Device();
        dev.accept();
        // The device reports country DE with command 0x02; the test waits until the app has stored
        // it.
        dev.send(0x02, 'D', 'E');
        Device.until(() -> "DE".equals(MyApplication.countryCode));
        idleFor(600);
    }

    private void silent() {
        // The read runs on its own thread so it can be timed out; nothing may arrive within 1.5
        // seconds.
        FutureTask<byte[]> f = new FutureTask<>(() -> dev.read(1));
        new Thread(f).start();
        assertThrows(TimeoutException.class, () -> f.get(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void anotherCountryIsSentToTheDeviceFourTimes() throws Exception {
        deviceReportsDE("FR");
        answer(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        byte[] frame = {(byte) 0xFF, (byte) 0xFE, 2, 2, 'F', 'R'};
        // A phone country that differs from DE is sent as a six-byte frame carrying FR, four times
        // in all.
        assertArrayEquals(frame, dev.read(6));
        long t = System.nanoTime();
        for (int i = 0; i < 3; i++) assertArrayEquals(frame, dev.read(6));
        // The three repeats take more than 2.5 seconds, so they are spread out rather than sent at
        // once; after them the device hears nothing.
        assertTrue(System.nanoTime() - t > 2_500_000_000L);
        silent();
    }

    @Test
    public void theSameCountryIsNotSent() throws Exception {
        deviceReportsDE("DE");
        answer(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // When the phone and device agree on DE, nothing is sent.
        silent();
    }

    @Test
    public void refusalsShowTheToastAndGoNoFurther() throws Exception {
        deviceReportsDE("FR");
        // Refusing location sends no country and shows the first toast.
        answer();
        assertEquals("错误! 请开启权限", ShadowToast.getTextOfLatestToast());
        silent();
        c.get().findViewById(R.id.button_start).performClick();
        // Refusing storage after the start click shows the second toast and opens no activity.
        answer();
        assertEquals("Error! Please open permissions", ShadowToast.getTextOfLatestToast());
        assertNull(opened());
    }
}
