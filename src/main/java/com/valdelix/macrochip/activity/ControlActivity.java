/*
 * Runs the live flight control screen. Taps, voice results and remote commands set state fields,
 * and a background SendThread packs that state into an 11-byte frame every 25 ms and hands it to
 * writeUDPCmd. One main-thread Handler runs all timed work: it ends one-second command pulses,
 * fades the cover image, runs the hand countdown, and handles tracking results and timeouts. Video
 * frames from the base class go to optional hand-detector and tracking threads, whose results come
 * back as Handler messages. While following is on, averaged tracking results feed
 * TrackCalculationThread, whose outputs replace stick values in the frame. Many views keep a
 * boolean in their tag, and the code casts these tags directly, so each one must be set before it
 * is read.
 */
package com.valdelix.macrochip.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fh.lib.PlayInfo;
import com.photoalbum.activity.MediaActivity;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.valdelix.baselibrary.base.BaseFilterActivity;
import com.valdelix.baselibrary.helper.FunctionHelper;
import com.valdelix.baselibrary.listeners.AnalysisListener;
import com.valdelix.baselibrary.listeners.OnPhotographListener;
import com.valdelix.baselibrary.listeners.OnRecordListener;
import com.valdelix.baselibrary.listeners.OnRevListener;
import com.valdelix.baselibrary.listeners.OnSwitchVRModeListener;
import com.valdelix.baselibrary.model.DroneEnum;
import com.valdelix.baselibrary.model.MediaPixel;
import com.valdelix.baselibrary.opengles.GLFrameRenderer;
import com.valdelix.baselibrary.utils.AppUtils;
import com.valdelix.baselibrary.utils.GravityUtils;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.SoundPoolUtil;
import com.valdelix.baselibrary.utils.ViewUtils;
import com.valdelix.baselibrary.widgets.CustomButton;
import com.valdelix.baselibrary.widgets.RockerView;
import com.valdelix.baselibrary.widgets.TrackView;
import com.valdelix.baselibrary.widgets.TrimView;
import com.valdelix.baselibrary.widgets.VerticalTrimView;
import com.valdelix.macrochip.MyApplication;
import com.valdelix.macrochip.R;
import com.valdelix.macrochip.mode.TrackResultBean;
import com.valdelix.macrochip.mode.VoiceEnum;
import com.valdelix.macrochip.sdk.JNIManage;
import com.valdelix.macrochip.thread.DetectorHandThread;
import com.valdelix.macrochip.thread.TrackCalculationThread;
import com.valdelix.macrochip.thread.TrackThread;
import com.valdelix.macrochip.utils.SpeechRecognizerUtils;
import com.valdelix.macrochip.widget.EditModeView;
import com.valdelix.macrochip.widget.FollowView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class ControlActivity extends BaseFilterActivity implements View.OnClickListener, AnalysisListener, SpeechRecognizerUtils.ResultListener {


    @BindView(R.id.progressBar1)
    ProgressBar progressBar1;
    @BindView(R.id.button_back)
    CustomButton buttonBack;
    @BindView(R.id.button_photo)
    CustomButton buttonPhoto;
    @BindView(R.id.button_reco)
    CustomButton buttonReco;
    @BindView(R.id.button_album)
    CustomButton buttonAlbum;
    @BindView(R.id.button_speed)
    CustomButton buttonSpeed;
    @BindView(R.id.button_hidemore)
    CustomButton buttonHidemore;
    @BindView(R.id.button_hide)
    CustomButton buttonHide;
    @BindView(R.id.button_atmospheric)
    CustomButton buttonAtmospheric;
    @BindView(R.id.button_switch_video)
    CustomButton buttonSwitchVideo;
    @BindView(R.id.button_stop)
    CustomButton buttonStop;
    @BindView(R.id.button_tofly)
    CustomButton buttonTofly;
    @BindView(R.id.button_toland)
    CustomButton buttonToland;
    @BindView(R.id.button_g)
    CustomButton buttonG;
    @BindView(R.id.logcat_tv)
    TextView logcatTv;
    @BindView(R.id.trim_left)
    TrimView trimLeft;
    @BindView(R.id.rocker_left)
    RockerView rockerLeft;
    @BindView(R.id.button_guiji)
    CustomButton buttonGuiji;
    @BindView(R.id.track_fly_tv)
    TrackView trackFlyTv;
    @BindView(R.id.button_3d)
    CustomButton button3d;
    @BindView(R.id.button_nohead)
    CustomButton buttonNohead;
    @BindView(R.id.button_g_right)
    CustomButton buttonGRight;
    @BindView(R.id.button_rev)
    CustomButton buttonRev;
    @BindView(R.id.trim_right)
    TrimView trimRight;
    @BindView(R.id.rocker_right)
    RockerView rockerRight;
    @BindView(R.id.trim_side)
    VerticalTrimView trimSide;
    @BindView(R.id.imageBg)
    ImageView imageBg;
    @BindView(R.id.track_btn)
    CustomButton trackBtn;
    @BindView(R.id.track_go_btn)
    CustomButton trackGoBtn;
    @BindView(R.id.detector_hand_btn)
    CustomButton detectorHandBtn;
    @BindView(R.id.hand_count_down_tv)
    TextView handCountDownTv;
    @BindView(R.id.music_btn)
    CustomButton musicBtn;
    @BindView(R.id.camera_switch_btn)
    CustomButton cameraSwitchBtn;
    @BindView(R.id.button_audio)
    CustomButton audioBtn;
    @BindView(R.id.video_time_chronometer)
    Chronometer videoTimeChronometer;
    @BindView(R.id.hint_text)
    TextView hintText;


    private static final int NOTIFY_PHOTO = 2012;
    private static final int NOTIFY_CONTINUE_DETECTOR = 2013;
    private static final int NOTIFY_OUTPUT_VIDEO = 2014;
    private static final int NOTIFY_CANCEL_TRACK = 2015;
    private static final int NOTIFY_CANCEL_TRACK_RECT = 2016;
    private static final int NOTIFY_TRACK_STOP = 2017;
    private static final int NOTIFY_CAMERA_SWITCH = 2018;

    private static final int NOTIFY_TO_360_ROLL_CLEAN = 5;
    private static final int NOTIFY_TO_CALIBRATION = 6;
    private static final int NOTIFY_TO_ROCKERVIEW = 3007;
    private static final int NOTIFY_TO_ROCKERVIEW_Y = 3009;

    private boolean isGuijiMode = false;
    private SendThread mSendThread;
    /**
     * These are packed into byte 9 of every frame by SendThread, which reads them on its own
     * thread while click and Handler code writes them on the main thread. Only m360RollValueCount
     * has an explicit initializer, and int fields start at zero anyway.
     */
    private int mSpeedValue, mNoHeadValue, mStopValue, mToFlyValue, mToLandValue, m360RollValue, m360RollValueCount = 0;
    /**
     * Becomes bit 6 of byte 6 for one second after the calibration button is pressed, then
     * NOTIFY_TO_CALIBRATION clears it.
     */
    private int mCalibrationValue;
    /**
     * Set by SendThread once the roll condition is met, and kept true until ten frames carrying
     * the roll bit have been counted.
     */
    private boolean sendRoll = false;
    private GravityUtils gravityUtils;
    private DetectorHandThread detectorHandThread;
    private TrackThread trackThread;
    private TrackCalculationThread trackCalculationThread;
    /**
     * These factors map screen pixels to the 1280x720 frame space the tracker uses, so a factor of
     * 0.5 turns screen x 400 into frame x 200. Zero means not yet computed, and whichever of the
     * two computing sites runs first fixes the values.
     */
    private double coefficientX = 0, coefficientY = 0;
    /**
     * A sliding window of recent tracking results, averaged in dispatchTrack once it holds three.
     * Trimmed back to two after each average, and cleared whenever the target is lost or
     * reselected.
     */
    private List<TrackResultBean> resultRectList = new ArrayList<>();
    /**
     * When true, SendThread takes stick and trim values from trackCalculationThread instead of the
     * views, and each new tracking result re-arms a one-second cancel timeout.
     */
    private boolean sendTrackData = false;
    private SpeechRecognizerUtils speechRecognizerUtils;
    private EditModeView editModeView;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_main);
        ButterKnife.bind(this);

        // The edit mode view is added hidden on top of the layout. The music button swaps it in
        // for contentView, and its close listener swaps back.
        editModeView = new EditModeView(this);
        mLayout.addView(editModeView);
        editModeView.setVisibility(View.GONE);

        initView();

        // Tracking views and listeners exist only when the application enables tracking. Without
        // this, followView stays null and the track branches are never reached.
        if (MyApplication.getInstance().showTrack()) {
            initTrack();
        }
        MyApplication.getInstance().setAnalysisListener(this);
        // Video output starts three seconds after creation. The handler checks isDestroyed in case
        // the activity closed during that delay.
        myHandler.sendEmptyMessageDelayed(NOTIFY_OUTPUT_VIDEO, 3000);
    }

    private void initView() {

        gravityUtils = new GravityUtils(getContext());

        setMJHideView(imageBg, progressBar1);
        // True means the cover image has not faded yet, so NOTIFY_PHOTO_VIDEO fades it at most
        // once no matter how many triggers arrive.
        imageBg.setTag(true);
        buttonBack.setOnClickListener(this);

        buttonPhoto.setOnClickListener(this);
        // Tags start as false here because onClick, the Handler and SendThread cast them straight
        // to boolean.
        buttonReco.setTag(false);
        buttonReco.setOnClickListener(this);
        buttonAlbum.setOnClickListener(this);
        buttonSpeed.setOnClickListener(this);
        buttonHidemore.setOnClickListener(this);
        buttonHide.setOnClickListener(this);
        buttonHide.setTag(false);

        buttonAtmospheric.setOnClickListener(this);
        buttonAtmospheric.setTag(false);
        buttonSwitchVideo.setOnClickListener(this);
        buttonSwitchVideo.setTag(false);
        buttonG.setOnClickListener(this);
        buttonG.setTag(false);
        buttonTofly.setOnClickListener(this);
        buttonToland.setOnClickListener(this);
        buttonStop.setOnClickListener(this);

        //左遥杆
        rockerLeft.setMaxX(127);
        rockerLeft.setMaxY(127);
        //右遥杆
        rockerRight.setMaxX(127);
        rockerRight.setMaxY(127);

        // The track view uses the same 0..127 range as the right stick so it can stand in for it
        // in guiji mode without rescaling. Integer 127/2 = 63 is the centre value used throughout
        // this class.
        trackFlyTv.setMaxX(127);
        trackFlyTv.setMaxY(127);


        buttonGuiji.setOnClickListener(this);
        buttonGuiji.setTag(false);
        buttonRev.setOnClickListener(this);
        button3d.setOnClickListener(this);
        buttonNohead.setOnClickListener(this);
        buttonGRight.setOnClickListener(this);
        // closeSendThread and SendThread read this tag even when initTrack is not run, so it is
        // set here unconditionally.
        trackBtn.setTag(false);
        detectorHandBtn.setOnClickListener(this);
        musicBtn.setOnClickListener(this);

        cameraSwitchBtn.setOnClickListener(this);

        audioBtn.setTag(false);
        audioBtn.setOnClickListener(this);


        // Atmospheric starts dimmed; hideClick(true) enables it again when the controls are shown.
        ViewUtils.setEnabledByAlpha(buttonAtmospheric, false);

        if (MyApplication.isSupportHand()) {
            detectorHandBtn.setVisibility(View.VISIBLE);
        } else {
            detectorHandBtn.setVisibility(View.GONE);
        }

        if (DroneEnum.drone7 == MyApplication.droneEnum) {
            audioBtn.setVisibility(View.VISIBLE);
        } else {
            audioBtn.setVisibility(View.GONE);
        }

        // Only one customer enum value changes the layout: its camera switch button is shown only
        // for double-camera hardware.
        if (MyApplication.customerInfo != null)
            switch (MyApplication.customerInfo.getCustomerEnum()) {
                case HAN_NUO_WEI:
                    if (MyApplication.customerInfo.isDoubleCamera()) {
                        cameraSwitchBtn.setVisibility(View.VISIBLE);
                    } else {
                        cameraSwitchBtn.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }

        editModeView.setOnCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editModeView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
            }
        });


        // Firmware whose version contains "V8.0-XL" hides the G, guiji and music buttons. In the
        // else branch guiji stays as the layout left it, because atmospheric mode decides its
        // visibility.
        if (PlayInfo.firmwareVer != null && PlayInfo.firmwareVer.contains("V8.0-XL")) {
            buttonG.setVisibility(View.GONE);
            buttonGuiji.setVisibility(View.GONE);
            musicBtn.setVisibility(View.GONE);
        } else {
            buttonG.setVisibility(View.VISIBLE);
            musicBtn.setVisibility(View.VISIBLE);
        }


        // The left stick is set to non-centring with Y at 0 after the first layout pass, when its
        // size is known. The listener removes itself so later layout passes do not reset the stick
        // again.
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rockerLeft.setCentre(false);
                rockerLeft.setYV(0);
                rockerLeft.Refresh();
                mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });


        // These device types fade the cover right away instead of waiting for callback code 5 in
        // onCbData.
        if (PlayInfo.deviceType == PlayInfo.DeviceType.VGA2
                || PlayInfo.deviceType == PlayInfo.DeviceType.VGA2_872ET_320_320
                || PlayInfo.deviceType == PlayInfo.DeviceType.VGA2_872AT_640_640) {
            myHandler.sendEmptyMessage(NOTIFY_PHOTO_VIDEO);
        }

    }


    private void initTrack() {


        // followView goes in at child index 1, so it draws above the first child of mLayout and
        // below the views added after it.
        followView = new FollowView(getContext());
        mLayout.addView(followView, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        followView.setOnFollowListener(new FollowView.OnFollowListener() {
            @Override
            public void follow(int left, int top, int width, int height) {

                // This site scales from the renderer's screen size, while the track button uses
                // AppUtils pixel sizes. Each is computed only while a factor is still zero.
                if (coefficientX == 0 || coefficientY == 0) {
                    coefficientX = (float) 1280 / GLFrameRenderer.mScreenWidth;
                    coefficientY = (float) 720 / GLFrameRenderer.mScreenHeight;
                }

                // The touch rectangle is converted into frame space. For example, on a 1920-wide
                // screen coefficientX is 1280/1920 ≈ 0.667, so a touch at left 600 becomes 400.
                left = (int) (left * coefficientX);
                top = (int) (top * coefficientY);
                width = (int) (width * coefficientX);
                height = (int) (height * coefficientY);
                // The array holds left, top, width and height, not a right/bottom pair, in
                // 1280x720 frame space.
                int[] rectData = new int[]{left, top, width, height};
                LogUtils.i("开始跟随", left, top, width, height);
                trackThread.setFollowData(rectData);
            }

            @Override
            public void reFollow() {
                // Reselecting drops the current target and the averaging window, so old results
                // are not mixed with the new target.
                trackThread.setFollow(false);
                resultRectList.clear();
            }
        });

        trackBtn.setOnClickListener(this);

        // drone16 never shows the track button, even when tracking is enabled.
        if (DroneEnum.drone16 == MyApplication.droneEnum) {
            trackBtn.setVisibility(View.GONE);
        } else {
            trackBtn.setVisibility(View.VISIBLE);
        }
        // The go button stays hidden until dispatchTrack has averaged three results for a target.
        trackGoBtn.setVisibility(View.GONE);
        trackGoBtn.setOnClickListener(this);
    }


    /**
     * Every delayed action in this class runs through this one main-thread Handler, so views are
     * touched only on the UI thread even when worker threads post the message.
     */
    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case NOTIFY_PHOTO_VIDEO:
                    // The tag guard makes the fade happen once, whether it is triggered from
                    // initView or from repeated onCbData code 5 callbacks.
                    if ((boolean) imageBg.getTag()) {
                        imageBg.setTag(false);
                        progressBar1.setVisibility(View.GONE);
                        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(imageBg, "alpha", 1.0f, 0.0f);
                        alphaAnimator.setDuration(1000);
                        alphaAnimator.start();
                    }
                    break;
                case NOTIFY_PHOTO:
                    // callOnClick goes through photograph(), so its 600 ms debounce also applies
                    // to countdown shots. The white flash that follows uses imageBg, which is
                    // shown only while the animation runs.
                    buttonPhoto.callOnClick();
                    imageBg.setBackgroundColor(Color.WHITE);
                    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(imageBg, "alpha", 0.9f, 0.0f);
                    alphaAnimator.setDuration(800);
                    alphaAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            imageBg.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            imageBg.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    alphaAnimator.start();

                    // The detector is re-armed 1200 ms later, just after the 800 ms flash has
                    // ended.
                    myHandler.sendEmptyMessageDelayed(NOTIFY_CONTINUE_DETECTOR, 1200);
                    break;
                case NOTIFY_CONTINUE_DETECTOR:
                    LogUtils.i("---clean---");

                    if (detectorHandThread != null) {
                        detectorHandThread.setAction(true);
                        // Both hand states go back to -1 so the next detection starts fresh and is
                        // not compared with the hand that triggered the last action.
                        detectorHandThread.setNowHand(-1);
                        detectorHandThread.setLastHand(-1);
                    }
                    break;
                case NOTIFY_OUTPUT_VIDEO:
                    if (!isDestroyed()) {
                        setOutputVideo(true);
                    }
                    break;
                case NOTIFY_TO_ROCKERVIEW_Y:
                    // Puts the right stick back to the 63,63 centre one second after a voice move
                    // command, and clears the spoken-command hint.
                    rockerRight.setYV(63);
                    rockerRight.setXV(63);
                    rockerRight.Refresh();
                    hintText.setText("");
                    break;
                case NOTIFY_TO_ROCKERVIEW:
                    // Only in non-atmospheric mode, where the left stick rests at Y 0 without
                    // centring. In atmospheric mode it stays centred.
                    if (!(boolean) buttonAtmospheric.getTag()) {
                        rockerLeft.setCentre(false);
                        rockerLeft.setYV(0);
                        rockerLeft.Refresh();
                    }
                    break;
                case NOTIFY_TO_360_ROLL_CLEAN:
                    // Ends the roll request that SendThread started. Clearing the tag means the
                    // next roll must be armed with another button_switch_video tap.
                    buttonSwitchVideo.setBackgroundResource(R.drawable.ic_reload_1);
                    buttonSwitchVideo.setTag(false);
                    m360RollValue = 0;
                    break;
                case NOTIFY_TO_CALIBRATION:
                    mCalibrationValue = 0;
                    buttonGRight.setEnabled(true);
                    break;
                // Each take-off, land and stop command is a pulse about one second long. At one
                // frame every 25 ms, about 40 frames carry the bit before this reset clears it and
                // enables the button again.
                case NOTIFY_TO_TOFLY_RESET:
                    mToFlyValue = 0;
                    hintText.setText("");
                    buttonTofly.setEnabled(true);
                    ViewUtils.setEnabledByAlpha(buttonTofly, true);
                    break;
                case NOTIFY_TO_TOLAND_RESET:
                    mToLandValue = 0;
                    hintText.setText("");
                    buttonToland.setEnabled(true);
                    ViewUtils.setEnabledByAlpha(buttonToland, true);
                    break;
                case NOTIFY_TO_STOP_RESET:
                    mStopValue = 0;
                    hintText.setText("");
                    buttonStop.setEnabled(true);
                    ViewUtils.setEnabledByAlpha(buttonStop, true);
                    buttonStop.setBackgroundResource(R.drawable.ic_stop_off);
                    break;
                case NOTIFY_CANCEL_TRACK:
                    // Posted by dispatchTrack as a watchdog. Calculation and following stop at
                    // once, and the drawn rectangle is cleared 200 ms later through
                    // NOTIFY_CANCEL_TRACK_RECT.
                    showToast("停止跟随");
                    if (trackCalculationThread != null) {
                        trackCalculationThread.cancelCalculation();
                    }
                    sendTrackData = false;
                    trackGoBtn.setBackgroundResource(R.drawable.ic_track_go_off);
                    if (trackThread != null) {
                        trackThread.setFollow(false);
                        myHandler.sendEmptyMessageDelayed(NOTIFY_CANCEL_TRACK_RECT, 200);
                    }
                    break;
                case NOTIFY_TRACK_STOP:
                    // This case disables touch on followView, so no new target can be drawn,
                    // unlike NOTIFY_CANCEL_TRACK_RECT. closeSendThread leaves the sender running
                    // unless both the track and hide tags are false.
                    resultRectList.clear();
                    followView.cleanView();
                    followView.setTouch(false);
                    sendTrackData = false;
                    trackGoBtn.setBackgroundResource(R.drawable.ic_track_go_off);
                    trackGoBtn.setVisibility(View.GONE);
                    closeSendThread();

                    break;
                case NOTIFY_CANCEL_TRACK_RECT:
                    // Clears the target and averaging window but turns touch back on, so the user
                    // can draw a new target right away.
                    resultRectList.clear();
                    followView.cleanView();
                    followView.setTouch(true);
                    sendTrackData = false;
                    trackGoBtn.setBackgroundResource(R.drawable.ic_track_go_off);
                    trackGoBtn.setVisibility(View.GONE);
                    closeSendThread();
                    break;
                case NOTIFY_CAMERA_SWITCH:
                    // The camera switch button is dimmed for five seconds after each tap; this
                    // enables it again.
                    ViewUtils.setEnabledByAlpha(cameraSwitchBtn, true);
                    break;
                default:
                    // Codes not handled above go to both dispatchers in turn, so message codes
                    // must stay distinct across the Handler and both dispatch methods.
                    dispatchHand(msg);
                    dispatchTrack(msg);
                    break;
            }
        }
    };

    @Override
    public void onUpdateFrame(byte[] data, int width, int height) {
        // Every decoded frame is copied to whichever worker threads exist. Passing the recording
        // tag lets the detector thread know whether video is recording.
        super.onUpdateFrame(data, width, height);
        if (detectorHandThread != null) {
            detectorHandThread.setYuvInfo(data, width, height);
            detectorHandThread.setRecording((boolean) buttonReco.getTag());
        }
        if (trackThread != null) {
            trackThread.setYuvInfo(data, width, height);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();

                break;
            case R.id.button_photo:
                photograph();
                break;
            case R.id.button_reco:
                // The tag is not flipped here. The record listener sets it in onStart and onStop,
                // so it follows the actual recording state.
                boolean recoState = !(boolean) buttonReco.getTag();
                record(recoState);
                break;
            case R.id.button_album:
                // Opening the album closes this screen, and the album is given this class to
                // return to.
                startActivity(MediaActivity.intent(getContext(), ControlActivity.class, MyApplication.SAVE_PATH));
                finish();
                break;

            case R.id.button_speed:
                // Speed cycles 0, 1, 2, then back to 0. All values fit in bits 0 and 1 of byte 9.
                if (mSpeedValue == 0) {
                    mSpeedValue = 1;
                    buttonSpeed.setImageResource(R.drawable.ic_speed_1);
                } else if (mSpeedValue == 1) {
                    mSpeedValue = 2;
                    buttonSpeed.setImageResource(R.drawable.ic_speed_2);
                } else {
                    mSpeedValue = 0;
                    buttonSpeed.setImageResource(R.drawable.ic_speed_0);
                }
                break;
            case R.id.button_hidemore:
                // Whether buttonRev is visible decides the toggle for all four extra buttons, so
                // they always change together.
                if (ViewUtils.isVisible(buttonRev)) {
                    buttonRev.setVisibility(View.GONE);
                    button3d.setVisibility(View.GONE);
                    buttonNohead.setVisibility(View.GONE);
                    buttonGRight.setVisibility(View.GONE);
                } else {
                    buttonRev.setVisibility(View.VISIBLE);
                    button3d.setVisibility(View.VISIBLE);
                    buttonNohead.setVisibility(View.VISIBLE);
                    buttonGRight.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.button_hide:
                boolean hideState = !(boolean) buttonHide.getTag();
                buttonHide.setTag(hideState);
                hideClick(hideState);
                break;
            case R.id.button_atmospheric:
                boolean atmosphericState = !(boolean) buttonAtmospheric.getTag();
                buttonAtmospheric.setTag(atmosphericState);
                // Atmospheric on makes the left stick centre itself at 63,63 (127/2) and shows the
                // flight command buttons. Off zeroes any pending take-off or land pulse and drops
                // the stick to a non-centring Y of 0.
                if (atmosphericState) {
                    buttonAtmospheric.setImageResource(R.drawable.atmospheric_on);
                    rockerLeft.setCentre(true);
                    rockerLeft.setXV(rockerLeft.getMaxX() / 2);
                    rockerLeft.setYV(rockerLeft.getMaxY() / 2);
                    rockerLeft.Refresh();
                    if (PlayInfo.firmwareVer != null && PlayInfo.firmwareVer.contains("V8.0-XL")) {
                        buttonGuiji.setVisibility(View.GONE);
                    } else {
                        buttonGuiji.setVisibility(View.VISIBLE);
                    }
                    buttonSwitchVideo.setVisibility(View.VISIBLE);
                    buttonStop.setVisibility(View.VISIBLE);
                    buttonTofly.setVisibility(View.VISIBLE);
                    buttonToland.setVisibility(View.VISIBLE);
                } else {
                    buttonAtmospheric.setImageResource(R.drawable.atmospheric_off);
                    mToFlyValue = 0;
                    mToLandValue = 0;
                    rockerLeft.setCentre(false);
                    rockerLeft.setYV(0);
                    rockerLeft.Refresh();

                    buttonSwitchVideo.setVisibility(View.GONE);
                    buttonGuiji.setVisibility(View.GONE);
                    buttonStop.setVisibility(View.GONE);
                    buttonTofly.setVisibility(View.GONE);
                    buttonToland.setVisibility(View.GONE);
                }
                break;
            case R.id.button_switch_video:
                // Only arms the roll. SendThread sets the roll bit once a right-stick axis leaves
                // the 33..95 band while this tag is true.
                buttonSwitchVideo.setTag(true);
                buttonSwitchVideo.setBackgroundResource(R.drawable.ic_reload_2);
                break;
            case R.id.button_stop:
                // The button is disabled for one second, so repeated taps cannot stretch the
                // pulse. NOTIFY_TO_STOP_RESET clears the bit and enables the button again.
                mStopValue = 1;
                buttonStop.setEnabled(false);
                ViewUtils.setEnabledByAlpha(buttonStop, false);
                buttonStop.setBackgroundResource(R.drawable.ic_stop_on);
                myHandler.sendEmptyMessageDelayed(NOTIFY_TO_STOP_RESET, 1000);
                break;
            case R.id.button_tofly:
                // Take-off clears land, and the land branch below clears take-off, so a tap leaves
                // only one of bits 6 and 7 set.
                mToFlyValue = 1;
                mToLandValue = 0;
                buttonTofly.setEnabled(false);
                ViewUtils.setEnabledByAlpha(buttonTofly, false);
                myHandler.sendEmptyMessageDelayed(NOTIFY_TO_TOFLY_RESET, 1000);
                break;
            case R.id.button_toland:
                mToFlyValue = 0;
                mToLandValue = 1;
                buttonToland.setEnabled(false);
                ViewUtils.setEnabledByAlpha(buttonToland, false);
                myHandler.sendEmptyMessageDelayed(NOTIFY_TO_TOLAND_RESET, 1000);
                break;
            case R.id.button_g:
                if (!(boolean) buttonG.getTag()) {
                    // If gravity control starts, the sensor drives the right stick, and the stick
                    // stops centring and ignores touch. If it fails, the tag stays false and a
                    // toast is shown.
                    if (gravityUtils.startGravityControl(rockerRight)) {
                        rockerRight.setCentre(false);
                        rockerRight.setManual(false);
                        buttonG.setTag(true);
                        buttonG.setImageResource(R.drawable.ic_g_on);
                    } else {
                        showToast("device not support SensorManager");
                    }
                } else {
                    rockerRight.setCentre(true);
                    rockerRight.setManual(true);
                    gravityUtils.closeGravityControl();
                    buttonG.setTag(false);
                    buttonG.setImageResource(R.drawable.ic_g_off);
                }
                break;
            case R.id.button_guiji:
                // Guiji mode makes trackFlyTv the source of bytes 4 and 5 instead of the right
                // stick. Speed is forced to 0, and the speed, atmospheric, G and hide buttons are
                // dimmed until guiji mode is turned off.
                boolean guijiState = !(boolean) buttonGuiji.getTag();
                if (guijiState) {
                    isGuijiMode = true;
                    buttonSpeed.setImageResource(R.drawable.ic_speed_0);
                    mSpeedValue = 0;
                    buttonGuiji.setBackgroundResource(R.drawable.ic_guiji_on);
                    rockerRight.setVisibility(View.INVISIBLE);
                    trackFlyTv.setVisibility(View.VISIBLE);
                    trimSide.setVisibility(View.GONE);
                    trimRight.setVisibility(View.INVISIBLE);

                    ViewUtils.setEnabledByAlpha(buttonSpeed, false);
                    ViewUtils.setEnabledByAlpha(buttonAtmospheric, false);
                    ViewUtils.setEnabledByAlpha(buttonG, false);
                    ViewUtils.setEnabledByAlpha(buttonHide, false);
                } else {
                    isGuijiMode = false;
                    buttonGuiji.setBackgroundResource(R.drawable.ic_guiji_off);
                    rockerRight.setVisibility(View.VISIBLE);
                    trackFlyTv.setVisibility(View.INVISIBLE);

                    trimSide.setVisibility(View.VISIBLE);
                    trimRight.setVisibility(View.VISIBLE);


                    ViewUtils.setEnabledByAlpha(buttonSpeed, true);
                    ViewUtils.setEnabledByAlpha(buttonAtmospheric, true);
                    ViewUtils.setEnabledByAlpha(buttonG, true);
                    ViewUtils.setEnabledByAlpha(buttonHide, true);
                }
                buttonGuiji.setTag(guijiState);
                break;
            case R.id.button_rev:
                // Both listener callbacks are empty; this tap only calls FunctionHelper.switchRev.
                FunctionHelper.switchRev(new OnRevListener() {
                    @Override
                    public void onEnd() {

                    }

                    @Override
                    public void onStart() {

                    }
                });
                break;
            case R.id.button_3d:
                FunctionHelper.switchVRMode(new OnSwitchVRModeListener() {
                    @Override
                    public void onOpen() {
                        button3d.setBackgroundResource(R.drawable.ic_3d_on);
                    }

                    @Override
                    public void onClose() {
                        button3d.setBackgroundResource(R.drawable.ic_3d_off);
                    }
                });
                break;
            case R.id.button_nohead:
                // Toggles between 0 and 1, which becomes bit 4 of byte 9.
                if (mNoHeadValue == 0) {
                    mNoHeadValue = 1;
                    buttonNohead.setBackgroundResource(R.drawable.ic_nohead_selected);
                } else {
                    mNoHeadValue = 0;
                    buttonNohead.setBackgroundResource(R.drawable.ic_nohead);
                }
                break;

            case R.id.button_g_right:
                // Calibration is a one-second pulse like take-off. The button is disabled until
                // NOTIFY_TO_CALIBRATION clears the value.
                mCalibrationValue = 1;
                buttonGRight.setEnabled(false);
                myHandler.sendEmptyMessageDelayed(NOTIFY_TO_CALIBRATION, 1000);
                break;

            case R.id.track_btn:

                // Frame-space factors from the device pixel size, computed only while one of them
                // is still zero.
                if (coefficientX == 0 || coefficientY == 0) {
                    coefficientX = (float) 1280 / AppUtils.WIDTH_PIXELS;
                    coefficientY = (float) 720 / AppUtils.HEIGHT_PIXELS;
                }


                // A null trackThread means tracking is off, so this tap starts it; otherwise the
                // tap tears tracking down.
                if (trackThread == null) {
                    // The track tag must be true before hideClick(false) below. hideClick(false)
                    // calls closeSendThread, which would otherwise stop the sender opened just
                    // before it.
                    trackBtn.setTag(true);
                    trackBtn.setBackgroundResource(R.drawable.ic_track_on);
                    buttonSpeed.setImageResource(R.drawable.ic_speed_0);
                    ViewUtils.setEnabledByAlpha(buttonSpeed, false);
                    mSpeedValue = 0;
                    ViewUtils.setEnabledByAlpha(detectorHandBtn, false);

                    // This default target box is in 1280x720 frame space. On a 1920x1080 screen
                    // both factors are about 0.667, giving a screen rectangle of about 300,180 to
                    // 1620,945.
                    int[] rectData = new int[]{200, 120, 1080, 630};
                    Rect rect = new Rect();

                    rect.left = (int) (rectData[0] / coefficientX);
                    rect.top = (int) (rectData[1] / coefficientY);
                    rect.right = (int) (rectData[2] / coefficientX);
                    rect.bottom = (int) (rectData[3] / coefficientY);

                    followView.setShowDrawRect(true);
                    followView.setDrawRect(rect);
                    followView.setTouch(true);
                    // The tracker posts results back to myHandler, while the calculation thread is
                    // read directly by SendThread.
                    trackThread = new TrackThread(myHandler);
                    trackThread.start();
                    trackCalculationThread = new TrackCalculationThread();
                    trackCalculationThread.start();
                    openSendThread();
                    hideClick(false);
                    buttonHide.setTag(false);
                } else {
                    // Teardown dims nothing. It cancels both threads and stops track data, clears
                    // the rectangle after 200 ms, disables touch after 1000 ms, and shows the
                    // controls so the sender keeps running.
                    trackBtn.setTag(false);
                    trackBtn.setBackgroundResource(R.drawable.ic_track_off);
                    followView.setDrawRect(null);
                    followView.setTouch(false);
                    ViewUtils.setEnabledByAlpha(buttonSpeed, true);
                    ViewUtils.setEnabledByAlpha(detectorHandBtn, true);

                    trackThread.cancel();
                    trackThread = null;
                    trackCalculationThread.cancel();
                    trackCalculationThread = null;
                    sendTrackData = false;
                    myHandler.sendEmptyMessageDelayed(NOTIFY_CANCEL_TRACK_RECT, 200);
                    myHandler.sendEmptyMessageDelayed(NOTIFY_TRACK_STOP, 1000);
                    hideClick(true);
                    buttonHide.setTag(true);
                }
                break;
            case R.id.track_go_btn:
                // Following sends calculated values in place of the sticks and shows the controls.
                // Turning it off lets the user redraw, and clears the current target 200 ms later.
                sendTrackData = !sendTrackData;
                if (sendTrackData) {
                    trackGoBtn.setBackgroundResource(R.drawable.ic_track_go_on);
                    followView.setTouch(false);
                    hideClick(true);
                    buttonHide.setTag(true);
                    followView.setShowDrawRect(false);
                } else {
                    trackGoBtn.setBackgroundResource(R.drawable.ic_track_go_off);
                    followView.setTouch(true);
                    followView.setShowDrawRect(true);
                    hideClick(false);
                    buttonHide.setTag(false);
                    trackThread.setFollow(false);
                    myHandler.sendEmptyMessageDelayed(NOTIFY_CANCEL_TRACK_RECT, 200);
                }
                break;
            case R.id.detector_hand_btn:
                // The hand detector and tracking are kept apart by dimming the track button while
                // the detector thread exists.
                if (detectorHandThread == null) {
                    ViewUtils.setEnabledByAlpha(trackBtn, false);
                    detectorHandBtn.setBackgroundResource(R.drawable.ic_detector_hand_on);
                    detectorHandThread = new DetectorHandThread(myHandler);
                    detectorHandThread.start();
                } else {
                    ViewUtils.setEnabledByAlpha(trackBtn, true);
                    detectorHandBtn.setBackgroundResource(R.drawable.ic_detector_hand_off);
                    detectorHandThread.cancel();
                    detectorHandThread = null;
                }
                break;
            case R.id.music_btn:
                contentView.setVisibility(View.GONE);
                editModeView.setVisibility(View.VISIBLE);
                break;
            case R.id.camera_switch_btn:
                switchCamera();
                // The icon follows PlayInfo.streamMode as read right after switchCamera, with 1
                // showing the on icon.
                if (PlayInfo.streamMode == 1) {
                    cameraSwitchBtn.setBackgroundResource(R.drawable.ic_camera_switch_on);
                } else {
                    cameraSwitchBtn.setBackgroundResource(R.drawable.ic_camera_switch_off);
                }
                ViewUtils.setEnabledByAlpha(cameraSwitchBtn, false);
                // The button stays dimmed for five seconds until NOTIFY_CAMERA_SWITCH enables it
                // again.
                myHandler.sendEmptyMessageDelayed(NOTIFY_CAMERA_SWITCH, 5 * 1000);
                break;
            case R.id.button_audio:
                // Turning audio on first asks for the microphone permission. The tag becomes true
                // only after permission is granted and the recognizer has started, so a denial
                // leaves voice control off.
                boolean audio = !(boolean) audioBtn.getTag();
                if (audio) {
                    RxPermissions rxPermissions = new RxPermissions(this);
                    rxPermissions.request(Manifest.permission.RECORD_AUDIO)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean aBoolean) throws Exception {
                                    if (aBoolean) {
                                        // The recognizer is created once and reused: turning audio
                                        // off only suspends it, and the next grant starts it
                                        // again.
                                        if (speechRecognizerUtils == null) {
                                            speechRecognizerUtils = new SpeechRecognizerUtils(getApplicationContext());
                                            speechRecognizerUtils.setResultListener(ControlActivity.this);
                                        }
                                        speechRecognizerUtils.start();
                                        hintText.setVisibility(View.VISIBLE);
                                        hintText.setText(R.string.hint_text);
                                        audioBtn.setTag(true);
                                    } else {
                                        Toast.makeText(getContext(), "Error! Please open permissions", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    Toast.makeText(getContext(), "Error! Please open permissions", Toast.LENGTH_LONG).show();
                                }
                            });
                } else {
                    hintText.setVisibility(View.GONE);
                    // The right stick goes back to the 63,63 centre so a voice command in progress
                    // does not keep steering.
                    rockerRight.setXV(63);
                    rockerRight.setYV(63);
                    if (speechRecognizerUtils != null) {
                        speechRecognizerUtils.suspend();
                    }
                    audioBtn.setTag(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCbData(int code, byte[] data, int dataLen) {
        super.onCbData(code, data, dataLen);
        // Callback code 5 fades the cover image through the same guarded message as initView.
        if (code == 5) {
            myHandler.sendEmptyMessage(NOTIFY_PHOTO_VIDEO);
        }
    }

    private void photograph() {

        // A 600 ms debounce applies to taps, remote commands and the countdown alike. After a shot
        // at 10000 ms, a request at 10500 is dropped and one at 10601 is taken.
        long time = System.currentTimeMillis();
        if (time - mPhotographLastTime <= photographSpaceTime) {
            return;
        }
        mPhotographLastTime = time;

        // mediaPixel stays null when no branch matches, and that null is passed to
        // FunctionHelper.photograph. The if/else chain stops at the first drone or firmware branch
        // that matches.
        MediaPixel mediaPixel = null;
        if (DroneEnum.drone7 == MyApplication.droneEnum) {
            if (PlayInfo.deviceType == PlayInfo.DeviceType.UDP_720
                    || PlayInfo.deviceType == PlayInfo.DeviceType.HZ_5G_720_1
                    || PlayInfo.deviceType == PlayInfo.DeviceType.HZ_5G_720_2) {
                mediaPixel = MediaPixel.P_1080;
            } else if (PlayInfo.deviceType == PlayInfo.DeviceType.UDP_1080
                    || PlayInfo.deviceType == PlayInfo.DeviceType.HZ_5G_1080_1
                    || PlayInfo.deviceType == PlayInfo.DeviceType.HZ_5G_1080_2) {
                mediaPixel = MediaPixel.P_4K;
            }
        } else if (DroneEnum.drone16 == MyApplication.droneEnum) {
            if (PlayInfo.deviceType == PlayInfo.DeviceType.UDP_720
                    || PlayInfo.deviceType == PlayInfo.DeviceType.HZ_5G_720_1
                    || PlayInfo.deviceType == PlayInfo.DeviceType.HZ_5G_720_2) {
                mediaPixel = MediaPixel.P_1080;
            } else if (PlayInfo.deviceType == PlayInfo.DeviceType.UDP_1080
                    || PlayInfo.deviceType == PlayInfo.DeviceType.HZ_5G_1080_1
                    || PlayInfo.deviceType == PlayInfo.DeviceType.HZ_5G_1080_2) {
                mediaPixel = MediaPixel.P_4K;
            }
        } else if (DroneEnum.drone6 == MyApplication.droneEnum) {
            if (PlayInfo.deviceType == PlayInfo.DeviceType.UDP_1080
                    || PlayInfo.deviceType == PlayInfo.DeviceType.HZ_5G_1080_1
                    || PlayInfo.deviceType == PlayInfo.DeviceType.HZ_5G_1080_2) {
                mediaPixel = MediaPixel.P_4K;
            }
        } else if (DroneEnum.drone28 == MyApplication.droneEnum) {
            mediaPixel = MediaPixel.P_720;
        } else if (DroneEnum.drone11 == MyApplication.droneEnum) {
            mediaPixel = MediaPixel.P_4K;
        } else if (MyApplication.droneEnum == DroneEnum.drone13) {
            mediaPixel = MediaPixel.P_1080;
        } else if (DroneEnum.drone34 == MyApplication.droneEnum) {
            if (PlayInfo.deviceType == PlayInfo.DeviceType.UDP_720) {
                mediaPixel = MediaPixel.P_1080;
            }
        } else if (PlayInfo.deviceType == PlayInfo.DeviceType.UDP_1080
                && PlayInfo.firmwareVer != null && PlayInfo.firmwareVer.contains("2.8.2")
                ) {
            mediaPixel = MediaPixel.P_4K;
        } else if (PlayInfo.deviceType == PlayInfo.DeviceType.UDP_1080
                && PlayInfo.firVersion.contains("3.6.1")
                ) {
            mediaPixel = MediaPixel.P_4K;
        } else if (DroneEnum.drone35 == MyApplication.droneEnum) {
            mediaPixel = MediaPixel.P_4K;
        }

        // These firmware checks run after the chain and override it. Firmware containing "3.1.2"
        // together with "1_02" or "1X" gets P_1080.
        if (!TextUtils.isEmpty(PlayInfo.firmwareVer)) {

            if ((PlayInfo.firmwareVer.contains("1_02")
                    || PlayInfo.firmwareVer.contains("1X")
            ) && PlayInfo.firmwareVer.contains("3.1.2")) {
                mediaPixel = MediaPixel.P_1080;
            }
        }

        // Firmware containing "2X" gets P_1080 whatever was chosen above.
        if (PlayInfo.firmwareVer != null && PlayInfo.firmwareVer.contains("2X")) {
            mediaPixel = MediaPixel.P_1080;
        }

        // The shutter sound plays only when the photo succeeds.
        FunctionHelper.photograph(this, mediaPixel, new OnPhotographListener() {
            @Override
            public void onSuccess() {
                SoundPoolUtil.play(getContext(), R.raw.mic_photograph);
            }
        });

    }

    /**
     * The recording UI changes only in the listener. onStart dims photo, camera switch and music,
     * starts the animated icon and the chronometer, and onStop undoes each step.
     */
    public void record(boolean recoState) {
        OnRecordListener onRecordListener = new OnRecordListener() {
            @Override
            public void onStart() {
                ViewUtils.setEnabledByAlpha(buttonPhoto, false);
                ViewUtils.setEnabledByAlpha(cameraSwitchBtn, false);
                ViewUtils.setEnabledByAlpha(musicBtn, false);
                buttonReco.setTag(true);
                buttonReco.setImageResource(R.drawable.anim_reco);
                ((AnimationDrawable) buttonReco.getDrawable()).start();

                videoTimeChronometer.setVisibility(View.VISIBLE);
                // The chronometer base is set to now, so the timer starts at zero for each
                // recording.
                videoTimeChronometer.setBase(SystemClock.elapsedRealtime());
                videoTimeChronometer.start();

            }

            @Override
            public void onStop() {
                ViewUtils.setEnabledByAlpha(buttonPhoto, true);
                ViewUtils.setEnabledByAlpha(cameraSwitchBtn, true);
                ViewUtils.setEnabledByAlpha(musicBtn, true);

                buttonReco.setTag(false);
                buttonReco.setImageResource(R.drawable.ic_reco_off);

                videoTimeChronometer.stop();
                videoTimeChronometer.setVisibility(View.GONE);
            }
        };

        // Like photograph, the first match decides. drone11, drone34 on UDP_720, UDP_1080 with
        // firVersion "3.6.1", and firmware families containing "3.1.2" record at P_1080. All
        // others use the overload without a pixel size.
        if (DroneEnum.drone11 == MyApplication.droneEnum) {
            FunctionHelper.recordByGL(this, recoState, false, MediaPixel.P_1080, onRecordListener);
        } else if (DroneEnum.drone34 == MyApplication.droneEnum) {

            if (PlayInfo.deviceType == PlayInfo.DeviceType.UDP_720) {
                FunctionHelper.recordByGL(this, recoState, false, MediaPixel.P_1080, onRecordListener);
            } else {
                FunctionHelper.recordByGL(this, recoState, false, onRecordListener);
            }
        } else if (PlayInfo.deviceType == PlayInfo.DeviceType.UDP_1080
                && PlayInfo.firVersion.contains("3.6.1")
                ) {

            FunctionHelper.recordByGL(this, recoState, false, MediaPixel.P_1080, onRecordListener);
        } else if (!TextUtils.isEmpty(PlayInfo.firmwareVer)
                && (PlayInfo.firmwareVer.contains("1_02")
                || PlayInfo.firmwareVer.contains("1X")
                || PlayInfo.firmwareVer.contains("2X"))
                ) {

            if (PlayInfo.firmwareVer.contains("3.1.2")) {
                FunctionHelper.recordByGL(this, recoState, false, MediaPixel.P_1080, onRecordListener);
            } else {
                FunctionHelper.recordByGL(this, recoState, false, onRecordListener);
            }
        } else {
            FunctionHelper.recordByGL(this, recoState, false, onRecordListener);
        }
    }

    /**
     * True shows the sticks and trims and starts the sender. False hides them, dims atmospheric
     * and asks closeSendThread to stop the sender, which it does only when the track tag is also
     * false.
     */
    private void hideClick(boolean hideState) {
        if (hideState) {
            buttonHide.setImageResource(R.drawable.ic_show);
            rockerLeft.setVisibility(View.VISIBLE);
            rockerRight.setVisibility(View.VISIBLE);

            // drone10 never shows trims, even while the sticks are shown.
            if (MyApplication.droneEnum == DroneEnum.drone10) {
                trimLeft.setVisibility(View.GONE);
                trimRight.setVisibility(View.GONE);
                trimSide.setVisibility(View.GONE);
            } else {
                trimLeft.setVisibility(View.VISIBLE);
                trimRight.setVisibility(View.VISIBLE);
                trimSide.setVisibility(View.VISIBLE);
            }
            // Showing the controls brings back the atmospheric layout when that mode was on, since
            // hiding them removed its buttons.
            ViewUtils.setEnabledByAlpha(buttonAtmospheric, true);

            //自动对默认气压计处理
            if ((boolean) buttonAtmospheric.getTag()) {
                rockerLeft.setCentre(true);
                rockerLeft.setXV(rockerLeft.getMaxX() / 2);
                rockerLeft.setYV(rockerLeft.getMaxY() / 2);
                rockerLeft.Refresh();
                buttonSwitchVideo.setVisibility(View.VISIBLE);
                //如果是8.0的版本 不显示自动钮
                if (PlayInfo.firmwareVer != null && PlayInfo.firmwareVer.contains("V8.0-XL")) {
                    buttonGuiji.setVisibility(View.GONE);
                } else {
                    buttonGuiji.setVisibility(View.VISIBLE);
                }
                buttonStop.setVisibility(View.VISIBLE);
                buttonTofly.setVisibility(View.VISIBLE);
                buttonToland.setVisibility(View.VISIBLE);
            }
            openSendThread();
        } else {
            buttonHide.setImageResource(R.drawable.ic_hide);
            rockerLeft.setVisibility(View.GONE);
            rockerRight.setVisibility(View.GONE);
            trimLeft.setVisibility(View.GONE);
            trimRight.setVisibility(View.GONE);
            trimSide.setVisibility(View.GONE);
            ViewUtils.setEnabledByAlpha(buttonAtmospheric, false);
            buttonSwitchVideo.setVisibility(View.GONE);
            buttonGuiji.setVisibility(View.GONE);
            buttonStop.setVisibility(View.GONE);
            buttonTofly.setVisibility(View.GONE);
            buttonToland.setVisibility(View.GONE);
            closeSendThread();
        }
    }

    /**
     * The listener is cleared first so remote commands stop reaching this activity. A running
     * recording, edit mode's too, is then stopped before the threads are cancelled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().setAnalysisListener(null);
        if ((boolean) buttonReco.getTag()) {
            record(false);
        }
        if ((boolean) editModeView.findViewById(R.id.video_btn).getTag()) {
            editModeView.record(false);
        }

        if (mSendThread != null) {
            mSendThread.cancel();
            mSendThread = null;
        }
        if (detectorHandThread != null) {
            detectorHandThread.cancel();
            detectorHandThread = null;
        }
        if (trackThread != null) {
            trackThread.cancel();
            trackThread = null;
        }
        if (trackCalculationThread != null) {
            trackCalculationThread.cancel();
            trackCalculationThread = null;
        }
        gravityUtils.closeGravityControl();

        JNIManage.unLoadDetectorHand();
    }


    private void openSendThread() {
        // The null check keeps a single sender; calling this while it runs does nothing.
        if (mSendThread == null) {
            mSendThread = new SendThread();
            mSendThread.start();
        }
    }

    private void closeSendThread() {
        // The sender is needed while tracking is on or the controls are shown, so it stops only
        // when both tags are false.
        if (!((boolean) trackBtn.getTag())
                && !((boolean) buttonHide.getTag())) {
            if (mSendThread != null) {
                mSendThread.cancel();
                mSendThread = null;
            }
        }
    }


    @Override
    public void data(int code, byte[] data) {
        LogUtils.d("type", code);
        switch (code) {
            case CMD_PHOTOGRAPH:
                photograph();
                break;
            case CMD_RECORD:
                record(!(boolean) buttonReco.getTag());
                break;
            case CMD_RECORD_START:
                record(true);
                break;
            case CMD_RECORD_END:
                record(false);
                break;

            default:
                break;
        }
    }

    @Override
    public void onResult(VoiceEnum voiceEnum) {
        switch (voiceEnum) {
            case FOR_WARD:
                rockerRight.setYV(127);
                rockerRight.setXV(63);
                rockerRight.Refresh();
                myHandler.sendEmptyMessageDelayed(NOTIFY_TO_ROCKERVIEW_Y, 1000);
                hintText.setText(R.string.text_foeward);
                break;
            case BACK_WARD:
                rockerRight.setYV(0);
                rockerRight.setXV(63);
                rockerRight.Refresh();
                myHandler.sendEmptyMessageDelayed(NOTIFY_TO_ROCKERVIEW_Y, 1000);
                hintText.setText(R.string.text_backwall);
                break;
            case LEFT:
                rockerRight.setXV(0);
                rockerRight.setYV(63);
                rockerRight.Refresh();
                myHandler.sendEmptyMessageDelayed(NOTIFY_TO_ROCKERVIEW_Y, 1000);
                hintText.setText(R.string.text_left);
                break;
            case RIGHT:
                rockerRight.setXV(127);
                rockerRight.setYV(63);
                rockerRight.Refresh();
                myHandler.sendEmptyMessageDelayed(NOTIFY_TO_ROCKERVIEW_Y, 1000);
                hintText.setText(R.string.text_right);
                break;
            case FLY:
                mToFlyValue = 1;
                ViewUtils.setEnabledByAlpha(buttonTofly, false);
                myHandler.sendEmptyMessageDelayed(NOTIFY_TO_TOFLY_RESET, 1000);
                hintText.setText(R.string.text_fly);
                break;
            case DOWN:
                mToLandValue = 1;
                ViewUtils.setEnabledByAlpha(buttonToland, false);
                myHandler.sendEmptyMessageDelayed(NOTIFY_TO_TOLAND_RESET, 1000);
                hintText.setText(R.string.text_down);
                break;
            case STOP:
                mStopValue = 1;
                ViewUtils.setEnabledByAlpha(buttonStop, false);
                myHandler.sendEmptyMessageDelayed(NOTIFY_TO_STOP_RESET, 1000);
                hintText.setText(R.string.text_stop);
                break;
            default:
                break;
        }
    }


    /**
     * Streams the control frame over UDP for as long as it runs. Only openSendThread and
     * closeSendThread start and stop it.
     */
    private class SendThread extends Thread {
        /**
         * cancel clears this flag and interrupts the thread. An interrupt during sleep is caught,
         * the loop condition is checked again, and the thread ends.
         */
        private boolean isRun = true;


        @Override
        public void run() {
            while (isRun) {
                // A new buffer is built each frame. Byte 0 is a fixed header and is not counted in
                // the checksum, so bytes 1 through 9 are the ones summed.
                byte[] buffer = new byte[11];
                int crcSum = 0;

                buffer[0] = (byte) 0xFF;
                buffer[1] = 0x08;
                crcSum += buffer[1];
                // Tracking drives byte 2 only while the left stick's Y is exactly 63, the centre
                // atmospheric mode holds it at, so moving the stick takes over. The stick value is
                // doubled: Y 63 becomes 126, and a vertical of 27 gives (127-27)*2 = 200.
                if (sendTrackData && (rockerLeft.getYV() == 63)) {
                    buffer[2] = (byte) (trackCalculationThread == null ? 127 : (127 - trackCalculationThread.getVertical()) * 2);
                } else {
                    buffer[2] = (byte) (rockerLeft.getYV() * 2);
                }

                crcSum += buffer[2];
                // In contrary-direction mode the X axis is mirrored, so X 0 is sent as 127.
                if (MyApplication.isContraryDirection()) {
                    buffer[3] = (byte) (rockerLeft.getMaxX() - rockerLeft.getXV());
                } else {
                    buffer[3] = (byte) (rockerLeft.getXV());
                }

                crcSum += buffer[3];
                //shiyao up
                if (sendTrackData && rockerRight.getYV() == 63) {
                    // Byte 4 is inverted from the stick: Y 127 is sent as 0. While following with
                    // the right stick at centre, 127 minus the calculated distance is sent
                    // instead, or 63 when no calculation thread exists.
                    buffer[4] = (byte) (trackCalculationThread == null ? 63 : (127 - trackCalculationThread.getDistance()));
                } else {
                    if (isGuijiMode) {
                        buffer[4] = (byte) (trackFlyTv.getMaxY() - trackFlyTv.getYV());
                    } else {
                        buffer[4] = (byte) (rockerRight.getMaxY() - rockerRight.getYV());
                    }
                }

                crcSum += buffer[4];
                //shiyao left right
                if (MyApplication.isContraryDirection()) {
                    if (isGuijiMode) {
                        buffer[5] = (byte) (trackFlyTv.getMaxX() - trackFlyTv.getXV());
                    } else {
                        buffer[5] = (byte) (rockerRight.getMaxX() - rockerRight.getXV());
                    }
                } else {
                    if (isGuijiMode) {
                        buffer[5] = (byte) (trackFlyTv.getXV());
                    } else {
                        buffer[5] = (byte) (rockerRight.getXV());
                    }
                }

                crcSum += buffer[5];
                // The roll starts once the roll is armed and either right-stick byte is outside
                // 33..95. For example, pushing the stick fully forward makes byte 4 equal 0 and
                // triggers it.
                if ((buffer[4] >= 96 || buffer[4] <= 32
                        || buffer[5] >= 96 || buffer[5] <= 32)
                        && (boolean) buttonSwitchVideo.getTag()) {
                    sendRoll = true;
                }

                // The roll bit stays set while the count goes from 1 to 11, so 11 frames (about
                // 275 ms) carry it. On the frame where the count passes 10,
                // NOTIFY_TO_360_ROLL_CLEAN is posted and sendRoll drops, and the next frame resets
                // the count.
                if (sendRoll) {
                    m360RollValue = 1;
                    m360RollValueCount++;

                    if (m360RollValueCount > 10) {
                        myHandler.sendEmptyMessage(NOTIFY_TO_360_ROLL_CLEAN);
                        sendRoll = false;
                    }
                } else {
                    m360RollValue = 0;
                    m360RollValueCount = 0;
                }
                // Byte 6 carries the left trim, mirrored as 32 minus the position in
                // contrary-direction mode. While following, the calculated rotate trim replaces
                // it, with 16 used when no calculation thread exists.
                if (MyApplication.isContraryDirection()) {
                    if (sendTrackData) {
                        buffer[6] = (byte) (32 - (trackCalculationThread == null ? 16 : trackCalculationThread.getRotateTrim()));
                    } else {
                        buffer[6] = (byte) (32 - trimLeft.getPosition());
                    }
                } else {
                    if (sendTrackData) {
                        buffer[6] = (byte) (trackCalculationThread == null ? 16 : trackCalculationThread.getRotateTrim());
                    } else {
                        buffer[6] = (byte) (trimLeft.getPosition());
                    }
                }
                // Bit 7 of byte 6 is the atmospheric flag and bit 6 is calibration. For example,
                // trim 16 with both flags on gives 0x10 | 0x80 | 0x40 = 0xD0.
                if ((boolean) buttonAtmospheric.getTag()) {
                    buffer[6] = (byte) (0x1 << 7 | buffer[6]);
                } else {
                    buffer[6] = (byte) (0x7F & buffer[6]);
                }
                buffer[6] = (byte) (mCalibrationValue << 6 | buffer[6]);
                crcSum += buffer[6];
                // The side trim is sent inverted against its maximum, and the right trim as it is.
                buffer[7] = (byte) (trimSide.getMax() - trimSide.getPosition());
                crcSum += buffer[7];
                buffer[8] = (byte) trimRight.getPosition();
                crcSum += buffer[8];
                // Byte 9 flags: speed in bits 0-1, roll in bit 2, no-head in bit 4, stop in bit 5,
                // take-off in bit 6 and land in bit 7. Bit 3 is left clear.
                buffer[9] = (byte) mSpeedValue;
                buffer[9] = (byte) ((m360RollValue << 2) | buffer[9]);
                buffer[9] = (byte) ((mNoHeadValue << 4) | buffer[9]);
                buffer[9] = (byte) ((mStopValue << 5) | buffer[9]);
                buffer[9] = (byte) ((mToFlyValue << 6) | buffer[9]);
                buffer[9] = (byte) ((mToLandValue << 7) | buffer[9]);
                crcSum += buffer[9];
                // The check byte is 0xFF minus the low byte of the sum of bytes 1 to 9, so the low
                // byte of the sum of bytes 1 to 10 is 0xFF. For a sum whose low byte is 0x3A, the
                // check byte is 0xC5.
                buffer[10] = (byte) ((byte) 0xff - (byte) crcSum);

                MyApplication.getInstance().writeUDPCmd(buffer);

                try {
                    // The 25 ms pause sets the send rate at roughly 40 frames per second, which
                    // the one-second pulse lengths rely on.
                    Thread.sleep(25);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void cancel() {
            isRun = false;
            interrupt();
        }

        public boolean getRun() {
            return isRun;
        }
    }


    /**
     * Handler codes; they must not clash with each other or with the Handler codes declared near
     * the top of the class.
     */
    private static final int NOTIFY_TO_STOP_RESET = 2007;
    private static final int NOTIFY_TO_TOFLY_RESET = 2005;
    private static final int NOTIFY_TO_TOLAND_RESET = 2006;
    private static final int NOTIFY_PHOTO_VIDEO = 2004;
    private static final int NOTIFY_COUNT_DOWN = 180501;
    private static final int NOTIFY_RECORD = 180502;
    private static final int NOTIFY_CANCEL_TRACK_OBJECT = 180600;
    private static final int NOTIFY_TRACK_OBJECT = 180601;

    /**
     * Command codes received through the AnalysisListener data callback.
     */
    private static final int CMD_PHOTOGRAPH = 2008;
    private static final int CMD_RECORD = 2009;
    private static final int CMD_RECORD_START = 2010;
    private static final int CMD_RECORD_END = 2011;

    private long mPhotographLastTime = 0;
    /**
     * The minimum gap in milliseconds between photos; a request that comes this soon or sooner
     * after the last accepted one is ignored.
     */
    private static final int photographSpaceTime = 600;
    private FollowView followView;

    /**
     * Handles messages from the hand detector thread and the countdown this method schedules for
     * itself.
     */
    private void dispatchHand(Message msg) {
        switch (msg.what) {
            case NOTIFY_COUNT_DOWN:
                SoundPoolUtil.play(getContext(), R.raw.countdown);
                AnimationSet animationSet = new AnimationSet(true);
                // The digit shrinks from 18 times its size to normal while fading out over 900 ms.
                // fillAfter keeps it faded until the next digit starts the animation again.
                ScaleAnimation scaleAnimation = new ScaleAnimation(18.0f, 1.0f, 18.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(900);
                animationSet.addAnimation(scaleAnimation);

                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(900);
                animationSet.addAnimation(alphaAnimation);
                animationSet.setFillAfter(true);

                String count;
                // A message with no obj starts the countdown at "3". Each step posts the next
                // digit a second later, so it runs 3, 2, 1 and the photo is taken about three
                // seconds after the first message.
                if (msg.obj == null) {
                    count = "3";
                } else {
                    count = (String) msg.obj;
                }

                handCountDownTv.setText(count);
                handCountDownTv.startAnimation(animationSet);

                Message tmpMsg = new Message();
                tmpMsg.what = NOTIFY_COUNT_DOWN;
                switch (count) {
                    case "3":
                        tmpMsg.obj = "2";
                        myHandler.sendMessageDelayed(tmpMsg, 1000);
                        break;
                    case "2":
                        tmpMsg.obj = "1";
                        myHandler.sendMessageDelayed(tmpMsg, 1000);
                        break;
                    default:

                        myHandler.sendEmptyMessageDelayed(NOTIFY_PHOTO, 1000);
                        break;
                }


                break;
            // A record message toggles recording through the button, so the record path and its
            // tag-based state are used. The detector is re-armed three seconds later.
            case NOTIFY_RECORD:
                buttonReco.callOnClick();
                SoundPoolUtil.play(getContext(), R.raw.video_rec);
                myHandler.sendEmptyMessageDelayed(NOTIFY_CONTINUE_DETECTOR, 3000);
                break;
        }
    }

    /**
     * Handles results from TrackThread: draws the target, averages recent results, and feeds the
     * calculation thread.
     */
    private void dispatchTrack(Message msg) {
        switch (msg.what) {
            case NOTIFY_TRACK_OBJECT:
                int[] trackData = (int[]) msg.obj;
                // A result is drawn and averaged only when all four values are non-zero, so a box
                // starting exactly at frame x or y 0 is ignored as well as an empty result.
                if (trackData[0] != 0
                        && trackData[1] != 0
                        && trackData[2] != 0
                        && trackData[3] != 0
                        ) {
                    Rect rect = new Rect();
                    rect.left = (int) (trackData[0] / coefficientX);
                    rect.top = (int) (trackData[1] / coefficientY);
                    // Results come as left, top, width, height in frame space, so right and bottom
                    // are the scaled origin plus the scaled size.
                    rect.right = rect.left + (int) (trackData[2] / coefficientX);
                    rect.bottom = rect.top + (int) (trackData[3] / coefficientY);
                    followView.setFollowRect(rect);

                    resultRectList.add(new TrackResultBean(JNIManage.getCurrentScaleFactor(), trackData));
                    int height = 0, widthCenter = 0, heightCenter = 0;
                    float scaleFactor = 0;
                    // Three results are averaged, and the oldest is then removed, so the window
                    // slides by one each time. For example, heights 100, 110 and 120 give 110. The
                    // centres are left plus half the width, and top plus half the height.
                    if (resultRectList.size() >= 3) {
                        for (TrackResultBean result : resultRectList) {
                            height += result.getRect()[3];
                            widthCenter += (result.getRect()[0] + result.getRect()[2] / 2);
                            heightCenter += (result.getRect()[1] + result.getRect()[3] / 2);
                            scaleFactor += result.getScaleFactor();
                        }
                        height = height / resultRectList.size();
                        widthCenter = widthCenter / resultRectList.size();
                        heightCenter = heightCenter / resultRectList.size();
                        scaleFactor = scaleFactor / resultRectList.size();
                        resultRectList.remove(0);
                        if (trackGoBtn.getVisibility() != View.VISIBLE) {
                            trackGoBtn.setVisibility(View.VISIBLE);
                        }
                        if (trackCalculationThread != null) {
                            // While following, the averages are the current position for the
                            // calculation thread. Before that, they set the target height and
                            // scale that following should hold.
                            if (sendTrackData) {
                                trackCalculationThread.setNowRectWidthCenter(widthCenter);
                                trackCalculationThread.setNowRectHeight(height);
                                trackCalculationThread.setNowRectHeightCenter(heightCenter);
                                trackCalculationThread.setNowScaleFactor(scaleFactor);
                            } else {
                                trackCalculationThread.setTargetRectHeight(height);
                                trackCalculationThread.setTargetScaleFactor(scaleFactor);
                            }
                        }
                    } else {
                        trackGoBtn.setVisibility(View.GONE);
                    }
                }
                // Following stops if no further result arrives within a second
                if (sendTrackData) {
                    // The pending timeout is removed before a new one is posted, so only one is
                    // ever queued and its deadline moves with each result.
                    myHandler.removeMessages(NOTIFY_CANCEL_TRACK);
                    myHandler.sendEmptyMessageDelayed(NOTIFY_CANCEL_TRACK, 1000);
                }
                break;

            case NOTIFY_CANCEL_TRACK_OBJECT:
                // Losing the target clears the window and stops the calculation. The default box
                // is drawn again if tracking is still on, and touch returns 200 ms later through
                // NOTIFY_CANCEL_TRACK_RECT.
                showToast("目标丢失！");
                resultRectList.clear();
                if (trackCalculationThread != null) {
                    trackCalculationThread.cancelCalculation();
                }
                if ((boolean) trackBtn.getTag()) {
                    followView.setShowDrawRect(true);
                }
                myHandler.sendEmptyMessageDelayed(NOTIFY_CANCEL_TRACK_RECT, 200);
                break;
        }
    }

}
