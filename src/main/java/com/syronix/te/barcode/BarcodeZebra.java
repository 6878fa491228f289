/*
 * Drives a scanner that is configured by broadcast intents sent to the ACTION_DATA_WEDGE service.
 * On resume it registers one receiver, asks for the profile list and turns keystroke output off.
 * The receiver answers the profile-list reply by creating a profile named after the package when
 * no entry matches, and turns scan broadcasts into app.onBarcode calls. On pause it unregisters
 * the receiver and turns keystroke output back on, so keystroke output is enabled only while the
 * app is paused. onCreate must run first because onResume uses the filter and receiver it builds.
 */
package com.syronix.te.barcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.syronix.te.App;

import java.util.ArrayList;

public class BarcodeZebra implements IBarcodeDevice {
    private static final String ACTION_DATA_WEDGE = "com.symbol.datawedge.api.ACTION";
    private static final String EXTRA_CREATE_PROFILE = "com.symbol.datawedge.api.CREATE_PROFILE";
    private static final String EXTRA_SET_CONFIG = "com.symbol.datawedge.api.SET_CONFIG";
    private static final String EXTRA_GET_PROFILE_LIST = "com.symbol.datawedge.api.GET_PROFILES_LIST";
    private static final String ACTION_RESULT = "com.symbol.datawedge.api.RESULT_ACTION";
    private static final String RESULT_GET_PROFILE_LIST = "com.symbol.datawedge.api.RESULT_GET_PROFILES_LIST";
    /**
     * The profile name is the package name, read from App.getInstance() when the class is
     * initialized. That instance must therefore exist before this class is first used.
     */
    private static final String EXTRA_PROFILE_NAME = App.getInstance().getPackageName();
    /**
     * The profile's intent output plugin is told to send this action, and the receiver treats only
     * this action as a scan.
     */
    private static final String ACTIVITY_INTENT_FILTER_ACTION = "com.sytecs.barcode.ACTION";
    private static final String ACTIVITY_ACTION_FROM_SERVICE = "com.zebra.datacapture1.service.ACTION";
    /**
     * These legacy keys are read only when the current source extra is absent.
     */
    private static final String DATAWEDGE_INTENT_KEY_DATA_LEGACY = "com.motorolasolutions.emdk.datawedge.data_string";
    private static final String DATAWEDGE_INTENT_KEY_LABEL_TYPE_LEGACY = "com.motorolasolutions.emdk.datawedge.label_type";
    private static final String DATAWEDGE_INTENT_KEY_SOURCE_LEGACY = "com.motorolasolutions.emdk.datawedge.source";

    private static final String DATAWEDGE_INTENT_KEY_DATA = "com.symbol.datawedge.data_string";
    private static final String DATAWEDGE_INTENT_KEY_LABEL_TYPE = "com.symbol.datawedge.label_type";
    private static final String DATAWEDGE_INTENT_KEY_SOURCE = "com.symbol.datawedge.source";

    private IntentFilter filterScan;
    private BroadcastReceiver scanReceiver;
    private final App app;

    public BarcodeZebra(App app) {
        this.app = app;
    }

    @Override
    public void onCreate() {
        app.log(this, "onCreate()");
        filterScan = new IntentFilter();
        filterScan.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter accepts four actions, but onReceive acts only on profile-list results and
        // scan broadcasts; any other matching intent is ignored.
        filterScan.addAction(ACTIVITY_INTENT_FILTER_ACTION);
        filterScan.addAction(ACTIVITY_ACTION_FROM_SERVICE);
        filterScan.addAction(ACTION_DATA_WEDGE);
        filterScan.addAction(ACTION_RESULT);
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                // Only the reply that carries the profile-list extra is handled here. Other
                // results on this action fall through and are ignored.
                if (action.equalsIgnoreCase(ACTION_RESULT) && intent.hasExtra(RESULT_GET_PROFILE_LIST)) {
                    String[] profileList = intent.getStringArrayExtra(RESULT_GET_PROFILE_LIST);
                    onProfileList(profileList);
                    return;
                }
                if (action.equalsIgnoreCase(ACTIVITY_INTENT_FILTER_ACTION)) {
                    try {
                        // Any exception from reading the scan or from app.onBarcode is swallowed,
                        // so it does not propagate out of onReceive.
                        displayScanResult(intent);
                    } catch (Exception ignore) {}
                }
            }
        };
    }

    /**
     * Names are compared case-insensitively, and a match only logs. A profile is created only when
     * no entry matches; for example, a list that holds two other profile names leads to
     * createProfile.
     */
    private void onProfileList(String[] profiles) {
        for (String profile : profiles) {
            if (profile.equalsIgnoreCase(EXTRA_PROFILE_NAME)) {
                app.log(this,
                        "Profile \"%s\" exist!", EXTRA_PROFILE_NAME
                );
                return;
            }
        }
        createProfile();
    }

    @Override
    public void setTriggerState(Activity activity, boolean enabled) {
        // Sends a soft-trigger command to the service through the given activity. The two branches
        // differ only in sending START_SCANNING or STOP_SCANNING.
        if(enabled) {
            Intent i = new Intent();
            i.setAction(ACTION_DATA_WEDGE);
            i.putExtra("com.symbol.datawedge.api.SOFT_SCAN_TRIGGER", "START_SCANNING");
            activity.sendBroadcast(i);
        } else {
            Intent i = new Intent();
            i.setAction(ACTION_DATA_WEDGE);
            i.putExtra("com.symbol.datawedge.api.SOFT_SCAN_TRIGGER", "STOP_SCANNING");
            activity.sendBroadcast(i);
        }
    }

    /**
     * The reply arrives later as an ACTION_RESULT broadcast and is handled by onProfileList, so
     * the receiver must already be registered when this is sent.
     */
    private void initProfile() {
        Intent intent = new Intent();
        intent.setAction(ACTION_DATA_WEDGE);
        intent.putExtra(EXTRA_GET_PROFILE_LIST, "");
        app.sendBroadcast(intent);
    }

    /**
     * Creates the profile by name first, then sends one SET_CONFIG in OVERWRITE mode that holds
     * the app binding and three plugin bundles.
     */
    private void createProfile() {
        String profileName = EXTRA_PROFILE_NAME;
        sendDataWedgeIntentWithExtra(
                ACTION_DATA_WEDGE,
                EXTRA_CREATE_PROFILE,
                profileName);

        Bundle profileConfig = new Bundle();
        profileConfig.putString("PROFILE_NAME", profileName);
        profileConfig.putString("PROFILE_ENABLED", "true");
        profileConfig.putString("CONFIG_MODE", "OVERWRITE");

        Bundle pluginScanner = new Bundle();
        pluginScanner.putString("PLUGIN_NAME", "BARCODE");
        pluginScanner.putString("RESET_CONFIG", "true");
        Bundle scannerProps = new Bundle();
        pluginScanner.putBundle("PARAM_LIST", scannerProps);

        profileConfig.putBundle("PLUGIN_CONFIG", pluginScanner);
        Bundle appConfig = new Bundle();
        appConfig.putString("PACKAGE_NAME", app.getPackageName());
        // The wildcard binds the profile to every activity of this package.
        appConfig.putStringArray("ACTIVITY_LIST", new String[]{"*"});
        profileConfig.putParcelableArray("APP_LIST", new Bundle[]{appConfig});
        // The single scanner bundle put in earlier is removed here and replaced below by the list
        // of all three plugin bundles.
        profileConfig.remove("PLUGIN_CONFIG");

        Bundle pluginKeystroke = new Bundle();
        pluginKeystroke.putString("PLUGIN_NAME", "KEYSTROKE");
        pluginKeystroke.putString("RESET_CONFIG", "false");
        Bundle keystrokeProps = new Bundle();
        // Keystroke output is configured off, so scans come back only through the intent plugin
        // configured below.
        keystrokeProps.putString("keystroke_output_enabled", "false");
        pluginKeystroke.putBundle("PARAM_LIST", keystrokeProps);

        Bundle pluginIntent = new Bundle();
        pluginIntent.putString("PLUGIN_NAME", "INTENT");
        pluginIntent.putString("RESET_CONFIG", "true");
        Bundle intentProps = new Bundle();
        intentProps.putString("intent_output_enabled", "true");
        // The action and category sent here match the filter built in onCreate, which is how the
        // registered receiver picks up scan broadcasts.
        intentProps.putString("intent_action", ACTIVITY_INTENT_FILTER_ACTION);
        intentProps.putString("intent_category", "android.intent.category.DEFAULT");
        intentProps.putString("intent_delivery", "2");
        ArrayList<Bundle> pluginConfigs = new ArrayList<Bundle>();
        pluginConfigs.add(pluginScanner);
        pluginConfigs.add(pluginIntent);
        pluginConfigs.add(pluginKeystroke);
        // The parameters are attached after the list is built. This still takes effect because the
        // list holds references to the same Bundle objects.
        pluginIntent.putBundle("PARAM_LIST", intentProps);

        profileConfig.putParcelableArrayList("PLUGIN_CONFIG", pluginConfigs);

        sendDataWedgeIntentWithExtra(
                ACTION_DATA_WEDGE,
                EXTRA_SET_CONFIG,
                profileConfig);
    }

    /**
     * The presence of the current source key decides which key set is read. If it is missing, all
     * three values are reread from the legacy keys, and any value that is still missing reaches
     * app.onBarcode as null.
     */
    private void displayScanResult(Intent initiatingIntent) {
        String source = initiatingIntent.getStringExtra(DATAWEDGE_INTENT_KEY_SOURCE);
        String data = initiatingIntent.getStringExtra(DATAWEDGE_INTENT_KEY_DATA);
        String label_name = initiatingIntent.getStringExtra(DATAWEDGE_INTENT_KEY_LABEL_TYPE);
        if(source == null) {
            // fall back to the legacy keys
            source = initiatingIntent.getStringExtra(DATAWEDGE_INTENT_KEY_SOURCE_LEGACY);
            data = initiatingIntent.getStringExtra(DATAWEDGE_INTENT_KEY_DATA_LEGACY);
            label_name = initiatingIntent.getStringExtra(DATAWEDGE_INTENT_KEY_LABEL_TYPE_LEGACY);
        }
        app.onBarcode(source, data, label_name);
    }

    @Override
    public void onResume() {
        try {
            app.registerReceiver(scanReceiver, filterScan);
            // The receiver is registered before the profile request so that the asynchronous reply
            // is caught. Each resume checks the profile again.
            initProfile();
            // Keystroke output is switched off while this app is in the foreground, so scans
            // arrive only as intents.
            setKeystrokeOutputPluginConfiguration(false);
        } catch (Exception ignore) {}
    }

    @Override
    public void onPause() {
        try {
            app.unregisterReceiver(scanReceiver);
            // Turns keystroke output back on when the app leaves the foreground. Because both
            // calls share one try block, this step is skipped if unregistering throws.
            setKeystrokeOutputPluginConfiguration(true);
        } catch (Exception ignore) {}
    }

    @Override
    public void onDestroy() {
        app.log(this, "onDestroy()");
    }

    /**
     * The Bundle and String overloads differ only in the type of the extra. Both ask the service
     * for a result and swallow send failures.
     */
    private void sendDataWedgeIntentWithExtra(String action, String extraKey, Bundle extras){
        Intent dwIntent = new Intent();
        dwIntent.setAction(action);
        dwIntent.putExtra(extraKey, extras); //The configuration is a Bundle before it is sent to the DataWedge
        dwIntent.putExtra("SEND_RESULT", "true"); //Ask DataWedge to send a result back
        try {
            app.sendBroadcast(dwIntent);
        } catch (Exception ignore) {}
    }

    private void sendDataWedgeIntentWithExtra(String action, String extraKey, String extraValue){
        Intent dwIntent = new Intent();
        dwIntent.setAction(action);
        dwIntent.putExtra(extraKey, extraValue);
        dwIntent.putExtra("SEND_RESULT", "true");
        try {
            app.sendBroadcast(dwIntent);
        } catch (Exception ignore) {}
    }

    /**
     * Sends a SET_CONFIG that holds only the keystroke plugin, with keystroke_output_enabled
     * derived from the flag; for example, false becomes "false". The profile name, CONFIG_MODE and
     * COMMAND_IDENTIFIER are passed as fixed values.
     */
    public void setKeystrokeOutputPluginConfiguration(boolean enabled) {
        Bundle keystrokeConfig = new Bundle();
        keystrokeConfig.putString("PROFILE_NAME", EXTRA_PROFILE_NAME);
        keystrokeConfig.putString("PROFILE_ENABLED", "true");
        keystrokeConfig.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");
        Bundle pluginConfig = new Bundle();
        pluginConfig.putString("PLUGIN_NAME", "KEYSTROKE");
        Bundle params = new Bundle();
        params.putString("keystroke_output_enabled", enabled ? "true" : "false");
        pluginConfig.putBundle("PARAM_LIST", params);
        keystrokeConfig.putBundle("PLUGIN_CONFIG", pluginConfig);
        Intent dwIntent = new Intent();
        dwIntent.setAction(ACTION_DATA_WEDGE);
        dwIntent.putExtra(EXTRA_SET_CONFIG, keystrokeConfig);
        dwIntent.putExtra("SEND_RESULT", "true");
        dwIntent.putExtra("COMMAND_IDENTIFIER", "KEYSTROKE_API");
        try {
            app.sendBroadcast(dwIntent);
        } catch (Exception ignore) {}
    }
}
