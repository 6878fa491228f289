/*
 * Binds HelpActivity's five view fields by id through ButterKnife's internal Utils, after
 * MyActivity_ViewBinding binds its own, and unbind reverses this. Each lookup is required and
 * typed, and passes a field description for the error it reports.
 */
package com.syronix.te.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.syronix.te.R;
import com.syronix.te.utils.MyActivity_ViewBinding;

public class HelpActivity_ViewBinding extends MyActivity_ViewBinding {

    private HelpActivity target;

    public HelpActivity_ViewBinding(HelpActivity target) {
        // Without an explicit root, views are looked up from the activity window's decor view.
        this(target, target.getWindow().getDecorView());
    }



    public HelpActivity_ViewBinding(HelpActivity target, View source) {
        super(target, source);

        this.target = target;

        target.textContent = Utils.findRequiredViewAsType(source,
                R.id.textContent, "field 'textContent'", TextView.class);

        target.buttonMenu = Utils.findRequiredViewAsType(source,
                R.id.buttonMenu, "field 'buttonMenu'", ImageButton.class);

        target.progressBar = Utils.findRequiredViewAsType(source,
                R.id.progressBar, "field 'progressBar'", ProgressBar.class);

        target.imageView = Utils.findRequiredViewAsType(source,
                R.id.imageView, "field 'imageView'", ImageView.class);

        target.textSn = Utils.findRequiredViewAsType(source,
                R.id.textSn, "field 'textSn'", TextView.class);
    }



    @Override
    public void unbind() {
        HelpActivity target = this.target;
        // Calling unbind twice throws, because the first call clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.textContent = null;
        target.buttonMenu = null;
        target.progressBar = null;
        target.imageView = null;
        target.textSn = null;

        // This class's fields are cleared before the parent unbinds its own.
        super.unbind();
    }
}
