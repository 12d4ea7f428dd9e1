/*
 * Runs the app in Robolectric from SplashActivity to a laid-out Main_Activity, then prints its
 * first screen and saves a picture of it. A world is created before any activity starts; the
 * Intent SplashActivity starts is passed to Main_Activity, so it gets the same extras. The window
 * is measured and laid out at 1080 by 1920 by hand, and the decor view is drawn into a bitmap of
 * the same size. NATIVE graphics mode gives that bitmap real pixels.
 */
package com.miveno.mcredstone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import game.StandInWorld;

/**
 * The start (README): runs the app in Robolectric as the phone's launcher does. It lays out a world
 * of the stand-in game, starts SplashActivity, follows its Intent to Main_Activity, prints what the
 * first screen shows and saves a screenshot to target/start.png. Run with: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        // The world, "world1" named "My World", goes into Robolectric's external storage before
        // any activity runs.
        StandInWorld.create(Environment.getExternalStorageDirectory(), "world1", "My World",
                StandInWorld.PALETTED, false, 8.5f, 65.6f, 8.5f, 0);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The Intent the splash screen started, taken from the application's shadow.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Main_Activity activity = Robolectric.buildActivity(Main_Activity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // Nothing else sizes the views here, so they get an exact 1080 by 1920 size and layout
        // that matches the bitmap below.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Toolbar: " + activity.toolbar_tittle.getText());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        StringBuilder tabs = new StringBuilder("Tabs:");
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // The current tab is wrapped in brackets, as in "Tabs: A [B] C".
            tabs.append(i == pager.getCurrentItem() ? " [" : " ").append(pager.getAdapter().getPageTitle(i))
                    .append(i == pager.getCurrentItem() ? "]" : "");
        }
        System.out.println(tabs);
        GridView grid = findGrid(pager);
        // The grid null check skips the list when no page sits at the pager's scroll offset.
        for (int i = 0; grid != null && i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            System.out.println("Building: " + (item instanceof Building ? ((Building) item).getName() : item));
        }

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Written under target in the working directory; the parent folder is created first in
        // case it does not exist yet.
        File png = new File(System.getProperty("user.dir"), "target/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    /**
     * Like CatalogueTest's grid, this picks the page whose left edge matches the scroll offset,
     * but it returns null instead of failing and does not wait for a scroll.
     */
    private static GridView findGrid(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            GridView grid = child.findViewById(R.id.gridview);
            if (grid != null && child.getLeft() == pager.getScrollX()) {
                return grid;
            }
        }
        return null;
    }
}
