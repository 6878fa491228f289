/*
 * Shows the help screen at full window brightness: the layout text with its {VERSION} placeholder
 * filled in, the device serial number, and a QR code of the Android id. The QR bitmap is built on
 * a background thread while a progress bar stands in for the image, and endBuildQr swaps them back
 * on the UI thread.
 */
package com.syronix.te.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syronix.te.R;
import com.syronix.te.utils.MyActivity;
import com.syronix.te.utils.Utils;

public class HelpActivity extends MyActivity {

    @BindView(R.id.textContent)
    TextView textContent;

    @BindView(R.id.buttonMenu)
    ImageButton buttonMenu;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    @BindView(R.id.imageView)
    ImageView imageView;

    @BindView(R.id.textSn)
    TextView textSn;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // 1F requests full brightness for this window only while it is shown; the system setting
        // is left unchanged.
        layoutParams.screenBrightness = 1F;
        getWindow().setAttributes(layoutParams);

        ButterKnife.bind(this);

        textSn.setText(Utils.format("DEVICE SN: %s", app.getSerialNumber()));
    }



    @Override
    protected String getSubTitle() {
        return "HELP";
    }



    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Replaces the placeholder in whatever text the layout supplies; this needs textContent,
        // which onCreate has already bound.
        String s = textContent.getText().toString();
        textContent.setText(s.replace("{VERSION}", app.getApkVersionName()));

        beginBuildQR();
    }



    private void beginBuildQR() {
        // The progress bar stays visible until endBuildQr receives the bitmap.
        progressBar.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);

        Utils.runOnBackground(() -> {
            // Builds a 1024 by 1024 bitmap in the app's background colour and black; views are
            // touched only after posting back to the UI thread.
            Bitmap bitmap = generateQr(app.getAndroidId(), 1024, 1024,
                    ContextCompat.getColor(this, R.color.color_background), Color.BLACK);
            runOnUiThread(() -> endBuildQr(bitmap));
        });
    }



    private void endBuildQr(Bitmap bitmap) {
        progressBar.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(bitmap);
    }



    public void buttonCloseClick(View v) {
        finish();
    }



    public void buttonMenuClick(View v) {
        popupDisplay(buttonMenu, buildDefaultMenu(), this::onDefaultPopupMenuClick);
    }



    private void openLinkPopup() {
        showDialogLink();
    }



    public void buttonOkClick(View v) {
        finish();
    }
}
