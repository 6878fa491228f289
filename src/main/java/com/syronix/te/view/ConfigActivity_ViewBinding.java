/*
 * Binds ConfigActivity's four view fields by id, after MyActivity_ViewBinding binds its own, and
 * clears them again in unbind. Each lookup is required and passes a field description for the
 * error it reports.
 */
package com.syronix.te.view;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.syronix.te.R;
import com.syronix.te.utils.MyActivity_ViewBinding;

public class ConfigActivity_ViewBinding extends MyActivity_ViewBinding {

    private ConfigActivity target;

    public ConfigActivity_ViewBinding(ConfigActivity target) {
        // With no root given, views are looked up from the activity window's decor view.
        this(target, target.getWindow().getDecorView());
    }



    public ConfigActivity_ViewBinding(ConfigActivity target, View source) {
        super(target, source);

        this.target = target;

        target.textEdit = Utils.findRequiredViewAsType(source,
                R.id.textEdit, "field 'textEdit'", EditText.class);

        target.textView = Utils.findRequiredViewAsType(source,
                R.id.textView, "field 'textView'", TextView.class);

        target.buttonMenu = Utils.findRequiredViewAsType(source,
                R.id.buttonMenu, "field 'buttonMenu'", ImageButton.class);

        // viewFooter is bound as a plain View, so no type check is applied to it.
        target.viewFooter = Utils.findRequiredView(source,
                R.id.viewFooter, "field 'viewFooter'");
    }



    @Override
    public void unbind() {
        ConfigActivity target = this.target;
        // A second unbind throws, because the first call clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.textEdit = null;
        target.textView = null;
        target.buttonMenu = null;
        target.viewFooter = null;

        super.unbind();
    }
}
