/*
 * Builds the editing overlay where the user picks a background track and records video while it
 * plays. Tapping the music label toggles a picker, and the chosen MusicBean is kept for recording.
 * Tapping the record button with no recording running asks for confirmation and then calls
 * record(true). While recording, the button's Boolean tag is true and the next tap or a full
 * progress bar calls record(false). record() passes a listener to FunctionHelper.recordMusic,
 * whose onStart starts a MediaPlayer, chronometer and progress bar, and whose onStop tears them
 * down again.
 */
package com.valdelix.macrochip.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelix.baselibrary.helper.FunctionHelper;
import com.valdelix.baselibrary.listeners.OnRecordListener;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.ObjectUtils;
import com.valdelix.baselibrary.utils.ViewUtils;
import com.valdelix.baselibrary.widgets.CustomButton;
import com.valdelix.macrochip.R;
import com.valdelix.macrochip.mode.MusicBean;

import java.io.IOException;

public class EditModeView extends RelativeLayout implements View.OnClickListener {
    private ImageButton closeBtn;
    private TextView musicTv;
    private CustomButton videoBtn;
    private Chronometer videoTimeChr;
    private ProgressBar progressBar;
    private SelectMusicView selectMusicView;

    private MediaPlayer mediaPlayer;
    private MusicBean musicBean;

    public EditModeView(Context context) {
        this(context, null);
    }

    public EditModeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditModeView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout must contain every id looked up below, or the later calls fail on null views.
        inflate(context, R.layout.layout_edit, this);
        closeBtn = findViewById(R.id.close_btn);
        musicTv = findViewById(R.id.music_tv);
        videoBtn = findViewById(R.id.video_btn);
        videoTimeChr = findViewById(R.id.video_time_chronometer);
        // The tag holds the recording state as a Boolean. onClick casts it directly, so it must
        // always be set.
        videoBtn.setTag(false);
        progressBar = findViewById(R.id.progress_bar);
        selectMusicView = findViewById(R.id.select_music_view);

        musicTv.setOnClickListener(this);
        videoBtn.setOnClickListener(this);
        videoTimeChr.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Each chronometer tick, normally once per second, adds one step to the bar. When
                // the bar reaches its maximum the recording is stopped automatically.
                int progress = progressBar.getProgress();
                progressBar.setProgress(progress + 1);
                if (progress + 1 >= progressBar.getMax()) {
                    LogUtils.i(getContext().getString(R.string.text_end_count));
                    record(false);
                }
            }
        });
        // Tapping anywhere else on the overlay closes an open music picker.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ViewUtils.isVisible(selectMusicView)) {
                    selectMusicView.setVisibility(GONE);
                }
            }
        });
    }

    public void setOnCloseListener(OnClickListener listener) {
        closeBtn.setOnClickListener(listener);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.music_tv:
                // The listener is attached again on each tap. A bean with an empty path means the
                // selection was cleared, so the label goes back to its prompt and musicBean
                // becomes null.
                selectMusicView.setOnSelectListener(new SelectMusicView.OnSelectListener() {
                    @Override
                    public void select(MusicBean bean) {
                        if (ObjectUtils.isEmpty(bean.getPath())) {
                            musicTv.setTextColor(Color.WHITE);
                            musicTv.setText(R.string.text_select);
                            musicBean = null;
                        } else {
                            musicTv.setTextColor(Color.parseColor("#118BD6"));
                            String text = String.format(getContext().getString(R.string.text_selected), bean.getName(), bean.getDuration());
                            musicTv.setText(text);
                            musicBean = bean;
                        }
                    }
                });
                if (ViewUtils.isVisible(selectMusicView)) {
                    selectMusicView.setVisibility(GONE);
                } else {
                    selectMusicView.setVisibility(VISIBLE);
                }
                break;
            case R.id.video_btn:
                if (ViewUtils.isVisible(selectMusicView)) {
                    selectMusicView.setVisibility(GONE);
                }
                // Recording needs a chosen track, since record() and its listener read the track's
                // path and duration.
                if (musicBean == null) {
                    Toast.makeText(getContext(), R.string.text_hint_select, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A false tag means no recording is running, so ask for confirmation before
                // starting; otherwise the tap stops the recording.
                if (!(boolean) videoBtn.getTag()) {
                    new AlertDialog.Builder(getContext()).setMessage(String.format(getContext().getString(R.string.text_start_video), musicBean.getName(), musicBean.getDuration(), musicBean.getDuration()))
                            .setNegativeButton(R.string.text_cancel, null).setPositiveButton(R.string.text_comfir, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            record(true);
                        }
                    }).show();
                } else {
                    record(false);
                }
                break;
            default:
                break;

        }
    }


    /**
     * 视频录制；
     *
     * @param record true 开始录制，false 停止录制
     */
    public void record(boolean record) {
        OnRecordListener listener = new OnRecordListener() {
            @Override
            public void onStart() {
                // If the track cannot be opened, the player is released and set to null. The UI
                // still switches to recording, just without music playback.
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(musicBean.getPath());
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }
                // Marks the recording as running so the next button tap calls record(false).
                videoBtn.setTag(true);
                videoBtn.setBackgroundResource(R.drawable.ic_record_video_on);
                int sec = (int) (musicBean.getDurationMs() / 1000);
                LogUtils.i("sec", sec);
                // Two seconds of slack are added to the track length. For example, 30000 ms gives
                // 30 s and a maximum of 32, so the automatic stop comes about 32 ticks after the
                // start.
                progressBar.setMax(sec + 2);
                progressBar.setProgress(0);
                progressBar.setVisibility(VISIBLE);
                videoTimeChr.setVisibility(VISIBLE);
                videoTimeChr.setBase(SystemClock.elapsedRealtime());
                videoTimeChr.start();
                // Disabling the music label keeps musicBean from changing while recording, and the
                // stop path still reads its path.
                musicTv.setEnabled(false);
                ViewUtils.setEnabledByAlpha(closeBtn,false);
            }

            @Override
            public void onStop() {
                videoBtn.setTag(false);
                videoBtn.setBackgroundResource(R.drawable.ic_record_video_off);
                progressBar.setVisibility(GONE);
                videoTimeChr.setVisibility(INVISIBLE);
                videoTimeChr.stop();
                // The player can be null if onStart failed to open the track, so it is released
                // only when present.
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                musicTv.setEnabled(true);
                ViewUtils.setEnabledByAlpha(closeBtn,true);
            }
        };
        // The same listener object serves both the start and the stop calls; FunctionHelper
        // decides which callback to run.
        FunctionHelper.recordMusic(record, musicBean.getPath(), listener);
    }
}
