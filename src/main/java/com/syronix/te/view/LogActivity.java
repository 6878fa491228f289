/*
 * Screen that shows the app's log file with the newest line first and offers the default popup
 * menu from its menu button.
 */
package com.syronix.te.view;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syronix.te.R;
import com.syronix.te.utils.MyActivity;

public class LogActivity extends MyActivity {
    private boolean disabled;

    @BindView(R.id.textContent)
    TextView textContent;

    @BindView(R.id.buttonMenu)
    ImageButton buttonMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        ButterKnife.bind(this);
    }

    private void disableEditText() {
        // TYPE_NULL blocks text entry while setSingleLine(false) keeps the content multi-line;
        // enableEditText restores text input, and both methods record the state in disabled.
        textContent.setInputType(InputType.TYPE_NULL);
        textContent.setSingleLine(false);
        disabled = true;
    }

    private void enableEditText() {
        textContent.setInputType(InputType.TYPE_CLASS_TEXT);
        textContent.setSingleLine(false);
        disabled = false;
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        String[] lines = app.readFromFileLines(app.getLogFile());
        StringBuilder sb = new StringBuilder();
        // Lines are appended from last to first, each ending in CRLF; e.g. file lines a, b, c are
        // shown as c, b, a, and an empty file gives empty text.
        for (int i = lines.length - 1; i >= 0; i--) {
            sb.append(lines[i]);
            sb.append("\r\n");
        }
        textContent.setText(sb.toString());
    }

    @Override
    protected String getSubTitle() {
        return "VIEW LOG";
    }

    public void buttonMenuClick(View v) {
        popupDisplay(buttonMenu, buildDefaultMenu(), this::onDefaultPopupMenuClick);
    }

}
