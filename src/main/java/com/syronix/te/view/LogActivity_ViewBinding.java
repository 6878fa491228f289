/*
 * Connects LogActivity's content text view and menu button to the views found by id after the base
 * binding; unbind clears both fields, then the base fields, and fails if already unbound.
 */
package com.syronix.te.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.syronix.te.R;
import com.syronix.te.utils.MyActivity_ViewBinding;

public class LogActivity_ViewBinding extends MyActivity_ViewBinding {
  private LogActivity target;

  public LogActivity_ViewBinding(LogActivity target) {
    // The window's decor view serves as the search root.
    this(target, target.getWindow().getDecorView());
  }

  public LogActivity_ViewBinding(LogActivity target, View source) {
    super(target, source);

    this.target = target;

    target.textContent = Utils.findRequiredViewAsType(source, R.id.textContent, "field 'textContent'", TextView.class);
    target.buttonMenu = Utils.findRequiredViewAsType(source, R.id.buttonMenu, "field 'buttonMenu'", ImageButton.class);
  }

  @Override
  public void unbind() {
    LogActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textContent = null;
    target.buttonMenu = null;

    super.unbind();
  }
}
