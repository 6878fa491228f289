/*
 * Fills the title, content and connect-button fields of an AdapterSession row holder from the row
 * view, and nulls them on unbind.
 */
package com.syronix.te.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syronix.te.R;

public class AdapterSession$ViewHolder_ViewBinding implements Unbinder {
  private AdapterSession.ViewHolder target;

  public AdapterSession$ViewHolder_ViewBinding(AdapterSession.ViewHolder target, View source) {
    this.target = target;

    // Each lookup is required, so a layout lacking any of the three ids, or holding the wrong view
    // type for one, fails here with an exception.
    target.textTitle = Utils.findRequiredViewAsType(source, R.id.textTitle, "field 'textTitle'", TextView.class);
    target.textContent = Utils.findRequiredViewAsType(source, R.id.textContent, "field 'textContent'", TextView.class);
    target.buttonConnect = Utils.findRequiredViewAsType(source, R.id.buttonConnect, "field 'buttonConnect'", ImageButton.class);
  }

  @Override
  public void unbind() {
    AdapterSession.ViewHolder target = this.target;
    // A second unbind throws, since target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textTitle = null;
    target.textContent = null;
    target.buttonConnect = null;
  }
}
