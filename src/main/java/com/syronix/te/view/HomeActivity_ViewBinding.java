/*
 * Connects HomeActivity's four view fields to the views with matching ids under a root view, after
 * the base MyActivity binding, and clears them again on unbind.
 */
package com.syronix.te.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import com.syronix.te.R;
import com.syronix.te.utils.MyActivity_ViewBinding;

public class HomeActivity_ViewBinding extends MyActivity_ViewBinding {
  private HomeActivity target;

  public HomeActivity_ViewBinding(HomeActivity target) {
    // Uses the window's decor view as the search root, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public HomeActivity_ViewBinding(HomeActivity target, View source) {
    super(target, source);

    this.target = target;

    target.textHead = Utils.findRequiredViewAsType(source, R.id.textHead, "field 'textHead'", TextView.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", RecyclerView.class);
    target.textNotFound = Utils.findRequiredViewAsType(source, R.id.textNotFound, "field 'textNotFound'", TextView.class);
    target.imageLogo = Utils.findRequiredViewAsType(source, R.id.imageLogo, "field 'imageLogo'", ImageView.class);
  }

  @Override
  public void unbind() {
    HomeActivity target = this.target;
    // A second unbind fails, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textHead = null;
    target.listView = null;
    target.textNotFound = null;
    target.imageLogo = null;

    super.unbind();
  }
}
