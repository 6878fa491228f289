/*
 * Fills ScancodeActivity's text and menu-button fields by id, from the decor view unless a root
 * view is given. unbind nulls them before delegating to the parent binding.
 */
package com.syronix.te.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.syronix.te.R;
import com.syronix.te.utils.MyActivity_ViewBinding;

public class ScancodeActivity_ViewBinding extends MyActivity_ViewBinding {
  private ScancodeActivity target;

  public ScancodeActivity_ViewBinding(ScancodeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ScancodeActivity_ViewBinding(ScancodeActivity target, View source) {
    super(target, source);

    this.target = target;

    target.textContent = Utils.findRequiredViewAsType(source, R.id.textContent, "field 'textContent'", TextView.class);
    target.buttonMenu = Utils.findRequiredViewAsType(source, R.id.buttonMenu, "field 'buttonMenu'", ImageButton.class);
  }

  @Override
  public void unbind() {
    ScancodeActivity target = this.target;
    // Clearing target first makes a repeated unbind throw here rather than clear the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textContent = null;
    target.buttonMenu = null;

    super.unbind();
  }
}
