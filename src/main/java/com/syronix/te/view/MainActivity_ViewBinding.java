/*
 * Fills MainActivity's view fields by looking up each id under a root view, after the base
 * MyActivity binding, and nulls them all on unbind. Required lookups fail with an exception naming
 * the field when the id is missing. The three optional fields, buttonKeyboard, buttonKeyboardL and
 * terminalView, may stay null, so a layout can omit those views.
 */
package com.syronix.te.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.syronix.te.R;
import com.syronix.te.termux.view.TerminalView;
import com.syronix.te.utils.MyActivity_ViewBinding;

public class MainActivity_ViewBinding extends MyActivity_ViewBinding {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target) {
    // Defaults the root to the window's decor view, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(MainActivity target, View source) {
    super(target, source);

    this.target = target;

    // The AsType lookups also cast to the stated class and fail on a mismatch; fields looked up
    // with plain findRequiredView, such as viewKeyboardGland, accept any View type.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.viewKeyboardLand = Utils.findRequiredViewAsType(source, R.id.viewKeyboardLand, "field 'viewKeyboardLand'", ViewGroup.class);
    target.viewKeyboardGland = Utils.findRequiredView(source, R.id.viewKeyboardGland, "field 'viewKeyboardGland'");
    target.viewKeyboard = Utils.findRequiredViewAsType(source, R.id.viewKeyboard, "field 'viewKeyboard'", ViewGroup.class);
    target.viewKeyboardG = Utils.findRequiredView(source, R.id.viewKeyboardG, "field 'viewKeyboardG'");
    target.buttonClose = Utils.findRequiredViewAsType(source, R.id.buttonClose, "field 'buttonClose'", ImageButton.class);
    target.viewLeftBar = Utils.findRequiredView(source, R.id.viewLeftBar, "field 'viewLeftBar'");
    target.viewRightBar = Utils.findRequiredView(source, R.id.viewRightBar, "field 'viewRightBar'");
    target.textPopup = Utils.findRequiredViewAsType(source, R.id.textPopup, "field 'textPopup'", TextView.class);
    // Optional lookup: the field is null when the current layout lacks this id, so code that uses
    // it must check for null.
    target.buttonKeyboard = Utils.findOptionalViewAsType(source, R.id.buttonKeyboard, "field 'buttonKeyboard'", ImageButton.class);
    target.buttonKeyboardL = Utils.findOptionalViewAsType(source, R.id.buttonKeyboardL, "field 'buttonKeyboardL'", ImageButton.class);
    target.viewTerminal = Utils.findRequiredView(source, R.id.viewTerminal, "field 'viewTerminal'");
    target.viewCalculator = Utils.findRequiredView(source, R.id.viewCalculator, "field 'viewCalculator'");
    target.viewCalcContent = Utils.findRequiredView(source, R.id.viewCalcContent, "field 'viewCalcContent'");
    target.textCalcArt = Utils.findRequiredViewAsType(source, R.id.textCalcArt, "field 'textCalcArt'", TextView.class);
    target.textCalcArtCount = Utils.findRequiredViewAsType(source, R.id.textCalcArtCount, "field 'textCalcArtCount'", TextView.class);
    target.textCalcArtWeight = Utils.findRequiredViewAsType(source, R.id.textCalcArtWeight, "field 'textCalcArtWeight'", TextView.class);
    target.textCalcMessage = Utils.findRequiredViewAsType(source, R.id.textCalcMessage, "field 'textCalcMessage'", TextView.class);
    // buttonCalcOk and buttonCalcClose are bound as TextView, so their views must be a TextView or
    // a subclass of it, such as Button.
    target.buttonCalcOk = Utils.findRequiredViewAsType(source, R.id.buttonCalcOk, "field 'buttonCalcOk'", TextView.class);
    target.buttonCalcClose = Utils.findRequiredViewAsType(source, R.id.buttonCalcClose, "field 'buttonCalcClose'", TextView.class);
    // Also optional, so terminalView may be null.
    target.terminalView = Utils.findOptionalViewAsType(source, R.id.terminalView, "field 'terminalView'", TerminalView.class);
    target.viewOrange = Utils.findRequiredView(source, R.id.viewOrange, "field 'viewOrange'");
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // Unbinding twice throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
    target.viewKeyboardLand = null;
    target.viewKeyboardGland = null;
    target.viewKeyboard = null;
    target.viewKeyboardG = null;
    target.buttonClose = null;
    target.viewLeftBar = null;
    target.viewRightBar = null;
    target.textPopup = null;
    target.buttonKeyboard = null;
    target.buttonKeyboardL = null;
    target.viewTerminal = null;
    target.viewCalculator = null;
    target.viewCalcContent = null;
    target.textCalcArt = null;
    target.textCalcArtCount = null;
    target.textCalcArtWeight = null;
    target.textCalcMessage = null;
    target.buttonCalcOk = null;
    target.buttonCalcClose = null;
    target.terminalView = null;
    target.viewOrange = null;

    // The base class clears its own fields only after this class has cleared its fields.
    super.unbind();
  }
}
