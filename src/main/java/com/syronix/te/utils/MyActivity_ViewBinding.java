/*
 * Binds twelve views of a MyActivity to its fields and clears them on unbind. Every lookup is
 * optional, so a layout lacking any of these ids leaves that field null, and the activity must
 * check before use.
 */
package com.syronix.te.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.syronix.te.R;

public class MyActivity_ViewBinding implements Unbinder {

  private MyActivity target;

  public MyActivity_ViewBinding(MyActivity target) {
    // Searches the whole window through its decor view, so the activity's content must already be
    // set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  public MyActivity_ViewBinding(MyActivity target, View view) {
    this.target = target;

    // These two use findViewById without a type check, so a view of another type fails with a
    // ClassCastException rather than ButterKnife's message; an absent id gives null.
    target.viewBattery = view.findViewById(R.id.viewBattery);
    target.viewBatteryL = view.findViewById(R.id.viewBatteryL);
    // Optional typed lookups return null for a missing id but still throw if the view found has
    // the wrong type.
    target.imageBattery = butterknife.internal.Utils.findOptionalViewAsType(view, R.id.imageBattery, "field 'imageBattery'", ImageView.class);
    target.imageBatteryL = butterknife.internal.Utils.findOptionalViewAsType(view, R.id.imageBatteryL, "field 'imageBatteryL'", ImageView.class);
    target.imageWifi = butterknife.internal.Utils.findOptionalViewAsType(view, R.id.imageWifi, "field 'imageWifi'", ImageView.class);
    target.imageWifiL = butterknife.internal.Utils.findOptionalViewAsType(view, R.id.imageWifiL, "field 'imageWifiL'", ImageView.class);
    target.imagePrinter = butterknife.internal.Utils.findOptionalViewAsType(view, R.id.imagePrinter, "field 'imagePrinter'", ImageView.class);
    target.imageBack = butterknife.internal.Utils.findOptionalViewAsType(view, R.id.imageBack, "field 'imageBack'", ImageView.class);
    target.imageBack2 = butterknife.internal.Utils.findOptionalViewAsType(view, R.id.imageBack2, "field 'imageBack2'", ImageView.class);
    target.imageClose = butterknife.internal.Utils.findOptionalViewAsType(view, R.id.imageClose, "field 'imageClose'", ImageView.class);
    target.imageHome = butterknife.internal.Utils.findOptionalViewAsType(view, R.id.imageHome, "field 'imageHome'", ImageView.class);
    target.textTitle = butterknife.internal.Utils.findOptionalViewAsType(view, R.id.textTitle, "field 'textTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    MyActivity target = this.target;
    // Unbinding twice throws, since target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewBattery = null;
    target.viewBatteryL = null;
    target.imageBattery = null;
    target.imageBatteryL = null;
    target.imageWifi = null;
    target.imageWifiL = null;
    target.imagePrinter = null;
    target.imageBack = null;
    target.imageBack2 = null;
    target.imageClose = null;
    target.imageHome = null;
    target.textTitle = null;
  }
}
