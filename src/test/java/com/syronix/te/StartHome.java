package com.syronix.te;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syronix.te.view.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command (not part of the test run): Robolectric creates the manifest's App,
 * launches HomeActivity and this prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHome {
    @Test
    public void start() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println(((TextView) home.findViewById(R.id.textHead)).getText());
        RecyclerView list = home.findViewById(R.id.listView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.textTitle)).getText());
    }
}
