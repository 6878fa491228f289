/*
 * Fills the two views of an AdapterMenu row holder from the row layout and clears them again on
 * unbind; ButterKnife.bind finds this class by the holder's binary name plus _ViewBinding.
 */
package com.syronix.te.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syronix.te.R;

public class AdapterMenu$ViewHolder_ViewBinding implements Unbinder {
  private AdapterMenu.ViewHolder target;

  public AdapterMenu$ViewHolder_ViewBinding(AdapterMenu.ViewHolder target, View source) {
    this.target = target;

    // These lookups are required: a missing or wrongly typed view throws at bind time, naming the
    // field.
    target.imageIcon = Utils.findRequiredViewAsType(source, R.id.imageIcon, "field 'imageIcon'", ImageView.class);
    target.textTitle = Utils.findRequiredViewAsType(source, R.id.textTitle, "field 'textTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    AdapterMenu.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageIcon = null;
    target.textTitle = null;
  }
}
