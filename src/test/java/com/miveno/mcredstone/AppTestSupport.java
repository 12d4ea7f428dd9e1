package com.miveno.mcredstone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import com.miveno.mcredstone.builder.classes.EnumFacing;
import com.miveno.mcredstone.builder.classes.KeyCompile;
import com.miveno.mcredstone.builder.classes.PaletteEntry;
import com.miveno.mcredstone.builder.classes.Schematic;
import com.miveno.mcredstone.builder.helpers.PalettedFormatHelper;
import com.miveno.mcredstone.builder.helpers.SchematicRotationHelper;

import org.iq80.leveldb.CompressionType;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.impl.Iq80DBFactory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import game.StandInWorld;

/** Shared steps of the Robolectric tests: the app as the launcher starts it, and stand-in worlds. */
public final class AppTestSupport {

    /** AsyncTasks started and not yet finished; they run in the app's serial order on its pool. */
    private static final AtomicInteger RUNNING = new AtomicInteger();

    private AppTestSupport() {
    }

    /** Starts Main_Activity with the storage permission given, as the first launch does after it is granted; idle() then waits for its AsyncTasks. */
    public static Main_Activity startMain() {
        return startMainController().get();
    }

    /** startMain(), keeping the controller for later steps of the activity's life. */
    public static ActivityController<Main_Activity> startMainController() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            RUNNING.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    RUNNING.decrementAndGet();
                }
            });
        });
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<Main_Activity> controller = Robolectric.buildActivity(Main_Activity.class).setup();
        idle();
        return controller;
    }

    /** Runs the posted work of the main thread until no AsyncTask is left running (at most a minute). */
    public static void idle() {
        long end = System.currentTimeMillis() + 60000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while (RUNNING.get() > 0 && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (RUNNING.get() > 0 && System.currentTimeMillis() < end);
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

    /** The details page of the bundled plan_0_0 (6 wide, 3 high, 2 long) and its build button: the world list. */
    public static Fragment_Choose_Map worldList(Main_Activity activity) {
        setPref("building_obj", "{\"image\":\"img_00_000\",\"id\":\"0_0\",\"name\":\"Piston Door\",\"size\":[2,6,3]}");
        open(activity, new Fragment_Pick_Building()).getView().findViewById(R.id.frag_pick_btn_1).performClick();
        idle();
        return (Fragment_Choose_Map) current(activity);
    }

    /** The world list's first world tapped: the place screen, its world read. */
    public static Fragment_Choose_Place place(Main_Activity activity) {
        ListView list = worldList(activity).getView().findViewById(R.id.frag_choose_lv);
        list.performItemClick(null, 0, 0);
        idle();
        return (Fragment_Choose_Place) current(activity);
    }

    /** The rows of a list screen (name and description of each, as its SimpleAdapter holds them), one a line. */
    public static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            rows.append(row.get("name")).append(" | ").append(row.get("description")).append('\n');
        }
        return rows.toString();
    }

    /** The block names of a paletted world's box at (x, y, z), w x h x l, in schematic order ((y * l + z) * w + x); null where no sub-chunk is stored. */
    public static String[] blocks(File world, int x, int y, int z, int w, int h, int l) throws Exception {
        PalettedFormatHelper helper = new PalettedFormatHelper(RuntimeEnvironment.getApplication(), false);
        String[] names = new String[w * h * l];
        DB db = Iq80DBFactory.factory.open(new File(world, "db"), new Options().compressionType(CompressionType.NONE));
        try {
            for (int i = 0; i < names.length; i++) {
                int bx = x + i % w, by = y + i / (w * l), bz = z + i / w % l;
                byte[] data = db.get(KeyCompile.compileNewKey(bx >> 4, bz >> 4, (byte) 0x2f, (byte) (by >> 4)));
                names[i] = data == null ? null : helper.getBlockInChunk(helper.getDataFromSubChunk(data), bx & 15, by & 15, bz & 15).id;
            }
        } finally {
            db.close();
        }
        return names;
    }

    /** Asserts that the paletted world holds the .schematic at (x, y, z), turned as the Builder turns it. */
    public static void assertBuilt(File world, int x, int y, int z, InputStream schematic, EnumFacing facing) throws Exception {
        Map<String, org.jnbt.Tag> tags = ((org.jnbt.CompoundTag) new org.jnbt.NBTInputStream(schematic).readTag()).getValue();
        Schematic s = new Schematic((Short) tags.get("Width").getValue(), (Short) tags.get("Height").getValue(),
                (Short) tags.get("Length").getValue(), (byte[]) tags.get("Blocks").getValue(), (byte[]) tags.get("Data").getValue());
        s = new SchematicRotationHelper().rotateSchematic(facing, s.width, s.height, s.length, s);
        String[] built = blocks(world, x, y, z, s.width, s.height, s.length);
        ArrayList<PaletteEntry> plan = new PalettedFormatHelper(RuntimeEnvironment.getApplication(), true)
                .schematicToPalette(s.blocksId, s.blocksData);
        for (int i = 0; i < built.length; i++) assertEquals("block " + i, plan.get(i).id, built[i]);
    }

    /** A world of the stand-in game in the emulated storage, the player standing on its ground. */
    public static File world(String folder, int form, boolean flat, int dimension) throws Exception {
        return StandInWorld.create(Environment.getExternalStorageDirectory(), folder, "World " + folder, form, flat,
                8.5f, flat ? 5.62f : 65.62f, 8.5f, dimension);
    }

    /** Robolectric's surface holder gives no canvas; this one hands out recording canvases and keeps the last one posted. */
    @Implements(SurfaceView.class)
    public static class CanvasSurfaceView extends ShadowSurfaceView {
        static Canvas frame;
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas();
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                frame = canvas;
            }

            @Override
            public Surface getSurface() {
                Surface surface = new Surface();
                surface.release();
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }
}
