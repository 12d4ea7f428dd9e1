package com.miveno.mcredstone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import game.StandInWorld;

/** Shared steps of the Robolectric tests: the app as the launcher starts it, and stand-in worlds. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts Main_Activity with the storage permission given, as the first launch does after it is granted. */
    public static Main_Activity startMain() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Main_Activity activity = Robolectric.buildActivity(Main_Activity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs the posted work of the main thread, after a short wait for background tasks. */
    public static void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen shown in the activity's content frame. */
    public static Fragment current(Main_Activity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens a screen as the app's own screens do: into the content frame, on the back stack. */
    public static <T extends Fragment> T open(Main_Activity activity, T fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
                .addToBackStack(null).commit();
        idle();
        return fragment;
    }

    public static String pref(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE).getString(name, null);
    }

    public static void setPref(String name, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(name, value).commit();
    }

    /** A world of the stand-in game in the emulated storage, the player standing on its ground. */
    public static File world(String folder, int form, boolean flat, int dimension) throws Exception {
        return StandInWorld.create(Environment.getExternalStorageDirectory(), folder, "World " + folder, form, flat,
                8.5f, flat ? 5.62f : 65.62f, 8.5f, dimension);
    }
}
