/*
 * Binds the views of the web screen's layout onto the fields of a WebActivity, and clears them
 * again later. The constructors look up each view by id under a root view. unbind releases those
 * fields first and then lets the parent binding release its own.
 */
package com.syronix.te.view;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import butterknife.internal.Utils;

import com.syronix.te.R;
import com.syronix.te.utils.MyActivity_ViewBinding;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class WebActivity_ViewBinding extends MyActivity_ViewBinding {
  private WebActivity target;

  /**
   * Uses the window's decor view as the search root, so the whole activity layout is searched.
   */
  public WebActivity_ViewBinding(WebActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public WebActivity_ViewBinding(WebActivity target, View source) {
    super(target, source);

    this.target = target;

    // Each required lookup fails at bind time when the id is missing from the layout, rather than
    // leaving the field null.
    target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", WebView.class);
    target.progressBar = Utils.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBarBackground = Utils.findRequiredView(source, R.id.progressBarBackground, "field 'progressBarBackground'");
    target.viewTopBar = Utils.findRequiredView(source, R.id.viewTopBar, "field 'viewTopBar'");
    target.buttonFab = Utils.findRequiredViewAsType(source, R.id.buttonFab, "field 'buttonFab'", FloatingActionButton.class);
    target.buttonClose = Utils.findRequiredViewAsType(source, R.id.buttonClose, "field 'buttonClose'", FloatingActionButton.class);
    target.viewData = Utils.findRequiredViewAsType(source, R.id.viewData, "field 'viewData'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    WebActivity target = this.target;
    // A second unbind on the same binding throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
    target.progressBar = null;
    target.progressBarBackground = null;
    target.viewTopBar = null;
    target.buttonFab = null;
    target.buttonClose = null;
    target.viewData = null;

    super.unbind();
  }
}
