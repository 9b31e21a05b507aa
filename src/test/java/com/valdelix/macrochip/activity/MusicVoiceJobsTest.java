/*
 * Robolectric tests of ControlActivity's music edit mode and voice control. The music tests give
 * tone_a.wav a 4000 ms duration in the shadow media player and metadata retriever, capture each
 * created MediaPlayer through a create listener, pick tracks from select_music_view and record,
 * checking the progress bar, the chronometer and the player on each way a recording ends. The
 * voice test grants RECORD_AUDIO, feeds results straight into the latest ShadowSpeechRecognizer,
 * and checks the hint text and the UDP control frames the Device receives. tearDown closes a
 * device only where a test made one.
 */
package com.valdelix.macrochip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.*;

import com.valdelix.baselibrary.model.DroneEnum;
import com.valdelix.baselibrary.widgets.RockerView;
import com.valdelix.macrochip.Device;
import com.valdelix.macrochip.MyApplication;
import com.valdelix.macrochip.R;
import com.valdelix.macrochip.utils.AssetsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class MusicVoiceJobsTest {
    private ActivityController<ControlActivity> controller;
    private ControlActivity activity;
    private Device device;
    private MediaPlayer player;
    private Chronometer chr;
    private ProgressBar bar;

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        if (device != null) device.close();
        MyApplication.droneEnum = DroneEnum.no_drone;
    }

    private void open() {
        // The file paths are set up before each activity is built.
        MyApplication.getInstance().createFilePath();
        controller = Robolectric.buildActivity(ControlActivity.class).setup();
        activity = controller.get();
        Device.idle();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        Device.idle();
    }

    /**
     * Opens the list through music_tv, then clicks row i: row 0 is the no-music entry and row 1
     * the first file in sorted order.
     */
    private void pick(int i) {
        view(R.id.music_tv).performClick();
        ListView list = view(R.id.select_music_view);
        assertTrue(list.isShown());
        list.performItemClick(list.getChildAt(i), i, i);
    }

    private void record() throws Exception {
        // The video button asks for confirmation first; its positive button starts the recording.
        click(R.id.video_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.until(() -> bar.isShown());
        assertTrue(chr.isShown());
        assertTrue(player.isPlaying());
    }

    private static DataSource toneA() {
        String path = new File(AssetsUtils.getMusicDir(RuntimeEnvironment.getApplication()), "tone_a.wav").getPath();
        // The 4000 ms duration is what the row and the label show as 00:04; the path is the same
        // one the picker lists.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        return DataSource.toDataSource(path);
    }

    @Test
    public void editModeRecordsWhileTheTrackPlays() throws Exception {
        // MediaInfo(4000, 0): a 4000 ms track with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(toneA(), new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
        open();
        click(R.id.music_btn);
        assertFalse(view(R.id.music_btn).isShown());
        TextView music = view(R.id.music_tv);
        chr = ((View) music.getParent()).findViewById(R.id.video_time_chronometer);
        bar = view(R.id.progress_bar);
        assertTrue(music.isShown());

        click(R.id.video_btn);
        assertEquals("Please select music first", ShadowToast.getTextOfLatestToast());
        // The no-music row plus the three files the music folder holds here.
        assertEquals(4, ((ListView) view(R.id.select_music_view)).getCount());
        pick(1);
        assertEquals("tone_a 00:04", music.getText().toString());
        pick(0);
        assertEquals("Select music", music.getText().toString());
        pick(1);

        // Ends by itself on tick 6 (4 s + 2); the window never shows here, so tick by hand.
        record();
        // The maximum is the 4 s track plus two, so ticking up to progress 5 leaves the sixth tick
        // to end the recording.
        assertEquals(6, bar.getMax());
        while (bar.getProgress() < 5) chr.getOnChronometerTickListener().onChronometerTick(chr);
        assertTrue(bar.isShown());
        chr.getOnChronometerTickListener().onChronometerTick(chr);
        Device.until(() -> !bar.isShown());
        assertFalse(player.isPlaying());

        // Or on the button.
        record();
        click(R.id.video_btn);
        Device.until(() -> !bar.isShown());

        click(R.id.close_btn);
        assertFalse(music.isShown());
        assertTrue(view(R.id.music_btn).isShown());

        // Or when the screen closes.
        click(R.id.music_btn);
        record();
        controller.pause().stop().destroy();
        // Nulled so that tearDown does not destroy the activity a second time.
        controller = null;
        Device.until(() -> !player.isPlaying());
    }

    @Test
    public void aTrackThatWillNotPlayStillRecordsAndStops() throws Exception {
        // The track fails with an IOException, and ASSERT makes any player call made in an invalid
        // state fail the test, so recording must start and stop without touching the broken
        // player.
        ShadowMediaPlayer.addException(toneA(), new java.io.IOException("unreadable"));
        ShadowMediaPlayer.setCreateListener((p, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        open();
        click(R.id.music_btn);
        bar = view(R.id.progress_bar);
        pick(1);
        click(R.id.video_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.until(() -> bar.isShown());
        click(R.id.video_btn);
        Device.until(() -> !bar.isShown());
    }

    private void say(String w) {
        Bundle b = new Bundle();
        // Delivers the text straight to the recognizer callback, as if it had been heard, then
        // flushes posted work.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(w)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
        Device.idle();
    }

    private void audio() {
        // Each toggle is a click followed by a pause and resume of the activity, then an idle to
        // flush posted work.
        click(R.id.button_audio);
        controller.pause().resume();
        Device.idle();
    }

    @Test
    public void voiceCommandsDriveTheRightStickAndTheFlightBits() throws Exception {
        device = new Device();
        // With drone7 set, the audio button is expected to be visible.
        MyApplication.droneEnum = DroneEnum.drone7;
        open();
        click(R.id.button_hide);
        TextView hint = view(R.id.hint_text);

        assertTrue(view(R.id.button_audio).isShown());
        audio();
        // Without the permission, the first toggle requests RECORD_AUDIO, shows an error toast and
        // keeps the hint hidden.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Error! Please open permissions", ShadowToast.getTextOfLatestToast());
        assertFalse(hint.isShown());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        audio();
        assertTrue(hint.isShown());

        // Said = shown. Byte 4 = 127 - stick Y, 5 = stick X; 9: bit 5 stop, 6 take-off, 7 land.
        String[] words = {"Forward", "Backward", "Left", "Right", "Take off", "Land", "Stop"};
        // Each row is {byte 4, byte 5, byte 9}; "Forward" gives {0, 63, 0} and "Take off" gives
        // {64, 63, 0x40}; a second later every frame returns to MID.
        int[][] bytes = {{0, 63, 0}, {127, 63, 0}, {64, 0, 0}, {64, 127, 0}, {64, 63, 0x40}, {64, 63, 0x80}, {64, 63, 0x20}};
        for (int i = 0; i < words.length; i++) {
            say(words[i]);
            assertEquals(words[i], hint.getText().toString());
            device.frameWhere(frame(bytes[i]));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            device.frameWhere(frame(MID));
        }

        // Pressing again stops listening and recentres the stick at once.
        say("forward");
        device.frameWhere(frame(bytes[0]));
        audio();
        assertFalse(hint.isShown());
        device.frameWhere(frame(MID));
        say("left");
        // After listening stops, "left" is ignored and the right stick's X stays at 63.
        assertEquals(63, ((RockerView) view(R.id.rocker_right)).getXV());
    }

    /**
     * The centred stick with no flight bit: byte 4 = 64, byte 5 = 63, byte 9 = 0.
     */
    private static final int[] MID = {64, 63, 0};

    private static Predicate<int[]> frame(int[] b) {
        return f -> f[4] == b[0] && f[5] == b[1] && f[9] == b[2];
    }
}
