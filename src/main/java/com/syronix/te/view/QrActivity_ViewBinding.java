/*
 * Fills QrActivity's three view fields by id from a root view, which defaults to the window's
 * decor view. unbind nulls those fields before delegating to the parent binding.
 */
package com.syronix.te.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.internal.Utils;

import com.syronix.te.R;
import com.syronix.te.utils.MyActivity_ViewBinding;

public class QrActivity_ViewBinding extends MyActivity_ViewBinding {
  private QrActivity target;

  public QrActivity_ViewBinding(QrActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public QrActivity_ViewBinding(QrActivity target, View source) {
    super(target, source);

    this.target = target;

    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", ImageView.class);
    target.buttonMenu = Utils.findRequiredViewAsType(source, R.id.buttonMenu, "field 'buttonMenu'", ImageButton.class);
  }

  @Override
  public void unbind() {
    QrActivity target = this.target;
    // target is nulled first, so a second unbind fails fast here instead of clearing the fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
    target.imageView = null;
    target.buttonMenu = null;

    super.unbind();
  }
}
