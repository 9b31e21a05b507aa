/*
 * Connects a ControlActivity to the views of its layout. The constructor looks up each view by
 * resource id and stores it in the matching activity field, and unbind later clears those fields
 * again. Binding must happen after the layout is set, because lookups run against the view tree.
 * unbind may be called only once per binding.
 */
package com.valdelix.macrochip.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valdelix.baselibrary.widgets.CustomButton;
import com.valdelix.baselibrary.widgets.RockerView;
import com.valdelix.baselibrary.widgets.TrackView;
import com.valdelix.baselibrary.widgets.TrimView;
import com.valdelix.baselibrary.widgets.VerticalTrimView;
import com.valdelix.macrochip.R;

public class ControlActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled; unbind sets it to null, which marks the binding as cleared.
   */
  private ControlActivity target;

  @UiThread
  public ControlActivity_ViewBinding(ControlActivity target) {
    // Searches the activity's whole window through its decor view, so any view in the content
    // layout can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ControlActivity_ViewBinding(ControlActivity target, View source) {
    this.target = target;

    // Each lookup finds the view by id in source and casts it to the given class. The quoted field
    // name is used only in the error raised when the id is absent or the view has another type, so
    // a layout missing any of these ids fails here rather than later.
    target.imageBg = Utils.findRequiredViewAsType(source, R.id.imageBg, "field 'imageBg'", ImageView.class);
    // The left and right trims are TrimView, while trimSide below is a VerticalTrimView; changing
    // a widget type in the layout means changing the class passed here too.
    target.trackFlyTv = Utils.findRequiredViewAsType(source, R.id.track_fly_tv, "field 'trackFlyTv'", TrackView.class);
    target.trimLeft = Utils.findRequiredViewAsType(source, R.id.trim_left, "field 'trimLeft'", TrimView.class);
    target.buttonStop = Utils.findRequiredViewAsType(source, R.id.button_stop, "field 'buttonStop'", CustomButton.class);
    target.trimRight = Utils.findRequiredViewAsType(source, R.id.trim_right, "field 'trimRight'", TrimView.class);
    target.buttonBack = Utils.findRequiredViewAsType(source, R.id.button_back, "field 'buttonBack'", CustomButton.class);
    target.buttonPhoto = Utils.findRequiredViewAsType(source, R.id.button_photo, "field 'buttonPhoto'", CustomButton.class);
    target.buttonReco = Utils.findRequiredViewAsType(source, R.id.button_reco, "field 'buttonReco'", CustomButton.class);
    target.buttonAlbum = Utils.findRequiredViewAsType(source, R.id.button_album, "field 'buttonAlbum'", CustomButton.class);
    target.buttonSpeed = Utils.findRequiredViewAsType(source, R.id.button_speed, "field 'buttonSpeed'", CustomButton.class);
    target.buttonAtmospheric = Utils.findRequiredViewAsType(source, R.id.button_atmospheric, "field 'buttonAtmospheric'", CustomButton.class);
    target.buttonG = Utils.findRequiredViewAsType(source, R.id.button_g, "field 'buttonG'", CustomButton.class);
    target.buttonHide = Utils.findRequiredViewAsType(source, R.id.button_hide, "field 'buttonHide'", CustomButton.class);
    target.buttonHidemore = Utils.findRequiredViewAsType(source, R.id.button_hidemore, "field 'buttonHidemore'", CustomButton.class);
    // The two joysticks are RockerView instances found under rocker_left and rocker_right.
    target.rockerLeft = Utils.findRequiredViewAsType(source, R.id.rocker_left, "field 'rockerLeft'", RockerView.class);
    target.rockerRight = Utils.findRequiredViewAsType(source, R.id.rocker_right, "field 'rockerRight'", RockerView.class);
    target.buttonSwitchVideo = Utils.findRequiredViewAsType(source, R.id.button_switch_video, "field 'buttonSwitchVideo'", CustomButton.class);
    target.buttonGuiji = Utils.findRequiredViewAsType(source, R.id.button_guiji, "field 'buttonGuiji'", CustomButton.class);
    target.trimSide = Utils.findRequiredViewAsType(source, R.id.trim_side, "field 'trimSide'", VerticalTrimView.class);
    target.buttonRev = Utils.findRequiredViewAsType(source, R.id.button_rev, "field 'buttonRev'", CustomButton.class);
    target.button3d = Utils.findRequiredViewAsType(source, R.id.button_3d, "field 'button3d'", CustomButton.class);
    target.buttonNohead = Utils.findRequiredViewAsType(source, R.id.button_nohead, "field 'buttonNohead'", CustomButton.class);
    target.buttonGRight = Utils.findRequiredViewAsType(source, R.id.button_g_right, "field 'buttonGRight'", CustomButton.class);
    target.buttonToland = Utils.findRequiredViewAsType(source, R.id.button_toland, "field 'buttonToland'", CustomButton.class);
    target.buttonTofly = Utils.findRequiredViewAsType(source, R.id.button_tofly, "field 'buttonTofly'", CustomButton.class);
    // The progress bar, countdown text and chronometer are plain platform widgets, unlike the
    // CustomButton controls around them.
    target.progressBar1 = Utils.findRequiredViewAsType(source, R.id.progressBar1, "field 'progressBar1'", ProgressBar.class);
    target.handCountDownTv = Utils.findRequiredViewAsType(source, R.id.hand_count_down_tv, "field 'handCountDownTv'", TextView.class);
    target.videoTimeChronometer = Utils.findRequiredViewAsType(source, R.id.video_time_chronometer, "field 'videoTimeChronometer'", Chronometer.class);
    target.trackBtn = Utils.findRequiredViewAsType(source, R.id.track_btn, "field 'trackBtn'", CustomButton.class);
    target.trackGoBtn = Utils.findRequiredViewAsType(source, R.id.track_go_btn, "field 'trackGoBtn'", CustomButton.class);
    target.logcatTv = Utils.findRequiredViewAsType(source, R.id.logcat_tv, "field 'logcatTv'", TextView.class);
    target.detectorHandBtn = Utils.findRequiredViewAsType(source, R.id.detector_hand_btn, "field 'detectorHandBtn'", CustomButton.class);
    target.musicBtn = Utils.findRequiredViewAsType(source, R.id.music_btn, "field 'musicBtn'", CustomButton.class);
    target.cameraSwitchBtn = Utils.findRequiredViewAsType(source, R.id.camera_switch_btn, "field 'cameraSwitchBtn'", CustomButton.class);
    target.hintText = Utils.findRequiredViewAsType(source, R.id.hint_text, "field 'hintText'", TextView.class);
    // Field audioBtn is bound to the id button_audio, so its field name and id do not follow the
    // same pattern as the others.
    target.audioBtn = Utils.findRequiredViewAsType(source, R.id.button_audio, "field 'audioBtn'", CustomButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ControlActivity target = this.target;
    // A second call fails with IllegalStateException, because the first call already set target to
    // null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so the binding itself no longer refers to the activity while the fields are
    // reset.
    this.target = null;

    // Every field set in the constructor is nulled here, so the activity stops holding views after
    // unbinding; a binding added above needs a matching line here.
    target.imageBg = null;
    target.trackFlyTv = null;
    target.trimLeft = null;
    target.buttonStop = null;
    target.trimRight = null;
    target.buttonBack = null;
    target.buttonPhoto = null;
    target.buttonReco = null;
    target.buttonAlbum = null;
    target.buttonSpeed = null;
    target.buttonAtmospheric = null;
    target.buttonG = null;
    target.buttonHide = null;
    target.buttonHidemore = null;
    target.rockerLeft = null;
    target.rockerRight = null;
    target.buttonSwitchVideo = null;
    target.buttonGuiji = null;
    target.trimSide = null;
    target.buttonRev = null;
    target.button3d = null;
    target.buttonNohead = null;
    target.buttonGRight = null;
    target.buttonToland = null;
    target.buttonTofly = null;
    target.progressBar1 = null;
    target.handCountDownTv = null;
    target.videoTimeChronometer = null;
    target.trackBtn = null;
    target.trackGoBtn = null;
    target.logcatTv = null;
    target.detectorHandBtn = null;
    target.musicBtn = null;
    target.cameraSwitchBtn = null;
    target.hintText = null;
    target.audioBtn = null;
  }
}
