/*
 * Looks up the help screen's back button, page pager and dot indicator in a view tree by id,
 * stores them in the activity's fields, and on unbind nulls those fields so the activity no longer
 * holds the views.
 */
package com.valdelix.macrochip.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valdelix.baselibrary.widgets.CustomButton;
import com.valdelix.baselibrary.widgets.IndicatorView;
import com.valdelix.macrochip.R;

/**
 * Binds the three view fields of HelpImagePageActivity and clears them again in unbind().
 */
public class HelpImagePageActivity_ViewBinding implements Unbinder {
  private HelpImagePageActivity target;

  @UiThread
  public HelpImagePageActivity_ViewBinding(HelpImagePageActivity target) {
    // With no source view given, the lookups search the activity's whole window, starting from its
    // decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HelpImagePageActivity_ViewBinding(HelpImagePageActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is missing or the view has another class, and the
    // quoted field name is used in that error.
    target.backBtn = Utils.findRequiredViewAsType(source, R.id.back_btn, "field 'backBtn'", CustomButton.class);
    target.contentVp = Utils.findRequiredViewAsType(source, R.id.content_vp, "field 'contentVp'", ViewPager.class);
    target.indicatorView = Utils.findRequiredViewAsType(source, R.id.indicatorView, "field 'indicatorView'", IndicatorView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HelpImagePageActivity target = this.target;
    // A second unbind() throws here, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.backBtn = null;
    target.contentVp = null;
    target.indicatorView = null;
  }
}
