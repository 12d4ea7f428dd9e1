/*
 * Drives Fragment_Map, the minimap opened from the place screen, and checks what Build does to a
 * StandInWorld world. The CanvasSurfaceView shadow keeps the Canvas frame the surface draws on;
 * footprint reads the last rectangle drawn there and turns pixels into minimap cells by dividing
 * by rect_size. drag and the tap test feed touch events in cells times rect_size, so each expected
 * RectF is in cells. Each build check calls AppTestSupport.assertBuilt with the world, three
 * coordinates, the plan_0_0 schematic and a facing.
 */
package com.miveno.mcredstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.miveno.mcredstone.builder.classes.EnumFacing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

import game.StandInWorld;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.CanvasSurfaceView.class)
public class MinimapTest {

    /**
     * The RGB value the tests compare against entries of map.colors.
     */
    private static final int GRASS = Color.rgb(60, 90, 38);

    /**
     * Any ids in taps, such as a rotation button, are clicked on the place screen before the
     * minimap is opened.
     */
    private static Fragment_Map map(Main_Activity activity, View place, int... taps) {
        for (int id : taps) place.findViewById(id).performClick();
        place.findViewById(R.id.frag_build_map).performClick();
        AppTestSupport.idle();
        return (Fragment_Map) AppTestSupport.current(activity);
    }

    private static RectF drag(Fragment_Map map, int x, int z) {
        int size = map.rect_size;
        // The press starts at cell (57, 56), converted to pixels, then moves to (x, z) and lifts
        // there.
        map.mySurfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 57 * size, 56 * size, 0));
        map.mySurfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x * size, z * size, 0));
        map.mySurfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x * size, z * size, 0));
        return footprint(map);
    }

    private static RectF footprint(Fragment_Map map) {
        int size = map.rect_size;
        ShadowCanvas canvas = shadowOf(AppTestSupport.CanvasSurfaceView.frame);
        // Only the last rectangle drawn is read, the one drawn after the final touch.
        ShadowCanvas.RectPaintHistoryEvent rect = canvas.getDrawnRect(canvas.getRectPaintHistoryCount() - 1);
        return new RectF(rect.left / size, rect.top / size, rect.right / size, rect.bottom / size);
    }

    private static void build(Main_Activity activity, Fragment_Map map) {
        map.getView().findViewById(R.id.button_build).performClick();
        AppTestSupport.idle();
        assertTrue(AppTestSupport.current(activity) instanceof Fragment_Result_Page);
    }

    // Job 6: the minimap shows the ground around the player; dragging moves the footprint; Build backs up, builds there and opens the result.
    @Test
    public void dragFootprintAndBuild() throws Exception {
        File world = AppTestSupport.world("w", StandInWorld.PALETTED, false, 0);
        Main_Activity activity = AppTestSupport.startMain();
        Fragment_Map map = map(activity, AppTestSupport.place(activity).getView());
        // One colour per cell, 112 by 112; index 56 * 112 + 57 = 6329 and index 0 are both
        // checked.
        assertEquals(112 * 112, map.colors.length);
        assertEquals(GRASS, map.colors[56 * 112 + 57]);
        assertEquals(GRASS, map.colors[0]);

        // Dragging to (70, 80) gives a footprint 6 cells wide and 2 deep: 67 to 73 and 79 to 81.
        assertEquals(new RectF(67, 79, 73, 81), drag(map, 70, 80));
        build(activity, map);
        // Before building, the world is zipped to Backup/w.zip beside it.
        assertTrue(new File(world.getParentFile(), "Backup/w.zip").isFile());
        AppTestSupport.assertBuilt(world, 19, 63, 31, activity.getAssets().open("plan_0_0.schematic"), EnumFacing.NONE);
    }

    // A tap without a drag moves the footprint, and Build builds where it shows.
    @Test
    public void tapMovesTheBuild() throws Exception {
        File world = AppTestSupport.world("w", StandInWorld.PALETTED, false, 0);
        Main_Activity activity = AppTestSupport.startMain();
        Fragment_Map map = map(activity, AppTestSupport.place(activity).getView());
        int size = map.rect_size;
        // Press and lift at the same point with no move in between.
        map.mySurfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 70 * size, 80 * size, 0));
        map.mySurfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 70 * size, 80 * size, 0));
        assertEquals(new RectF(67, 79, 73, 81), footprint(map));
        build(activity, map);
        AppTestSupport.assertBuilt(world, 19, 63, 31, activity.getAssets().open("plan_0_0.schematic"), EnumFacing.NONE);
    }

    // Leaving the minimap while its world still loads goes back to the place screen.
    @Test
    public void leavingWhileTheMapLoads() throws Exception {
        AppTestSupport.world("w", StandInWorld.PALETTED, false, 0);
        Main_Activity activity = AppTestSupport.startMain();
        View place = AppTestSupport.place(activity).getView();
        // A no-op executor means no AsyncTask ever runs, so the minimap's loading never finishes.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        place.findViewById(R.id.frag_build_map).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppTestSupport.current(activity) instanceof Fragment_Map);
        // Leaving while the load is pending returns to Fragment_Choose_Place.
        activity.getSupportFragmentManager().popBackStack();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppTestSupport.current(activity) instanceof Fragment_Choose_Place);
    }

    // A plan that can't be read: Build gives the error dialog, not the result page.
    @Test
    public void unreadablePlanGivesTheErrorDialog() throws Exception {
        File world = AppTestSupport.world("w", StandInWorld.PALETTED, false, 0);
        File bad = new File(world.getParentFile(), "bad.schematic");
        // Three bytes that cannot be read as a schematic.
        Files.write(bad.toPath(), new byte[]{1, 2, 3});
        Main_Activity activity = AppTestSupport.startMain();
        View place = AppTestSupport.place(activity).getView();
        // Flag "1" with "schematic_dir" pointing at the bad file makes it the plan Build reads.
        AppTestSupport.setPref("flag", "1");
        AppTestSupport.setPref("schematic_dir", bad.toString());
        map(activity, place).getView().findViewById(R.id.button_build).performClick();
        AppTestSupport.idle();
        // The test stays on Fragment_Map, and the dialog's title names the schematic error.
        assertTrue(AppTestSupport.current(activity) instanceof Fragment_Map);
        assertEquals(".schematic error", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
    }

    // The rotate popup sets the height and turns the footprint and the build; after Save the footprint stands where Build builds.
    @Test
    public void rotatePopupSetsHeightAndRotation() throws Exception {
        File world = AppTestSupport.world("w", StandInWorld.PALETTED, false, 0);
        Main_Activity activity = AppTestSupport.startMain();
        Fragment_Map map = map(activity, AppTestSupport.place(activity).getView());
        map.getView().findViewById(R.id.button_rotate).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Plus twice, then ib_2, then Save, which also closes the popup.
        for (int id : new int[]{R.id.plus, R.id.plus, R.id.ib_2, R.id.save}) popup.getContentView().findViewById(id).performClick();
        assertFalse(popup.isShowing());

        // With no drag, the turned footprint is 2 wide and 6 deep, from (57, 56) to (59, 62).
        assertEquals(new RectF(57, 56, 59, 62), footprint(map));
        build(activity, map);
        AppTestSupport.assertBuilt(world, 9, 65, 8, activity.getAssets().open("plan_0_0.schematic"), EnumFacing.UP);
    }

    // The rotation chosen on the place screen turns the minimap's footprint and its build.
    @Test
    public void placeRotationCarriesOver() throws Exception {
        File world = AppTestSupport.world("w", StandInWorld.PALETTED, false, 0);
        Main_Activity activity = AppTestSupport.startMain();
        Fragment_Map map = map(activity, AppTestSupport.place(activity).getView(), R.id.ib_2);
        // With ib_2 chosen on the place screen, the same drag gives 2 wide and 6 deep: 69 to 71
        // and 77 to 83, the unrotated 6 by 2 turned about the same cells.
        assertEquals(new RectF(69, 77, 71, 83), drag(map, 70, 80));
        build(activity, map);
        AppTestSupport.assertBuilt(world, 21, 63, 29, activity.getAssets().open("plan_0_0.schematic"), EnumFacing.UP);
    }

    // After a build the minimap shows it where it stands.
    @Test
    public void minimapShowsTheBuild() throws Exception {
        AppTestSupport.world("w", StandInWorld.PALETTED, false, 0);
        Main_Activity activity = AppTestSupport.startMain();
        Fragment_Choose_Place place = AppTestSupport.place(activity);
        // Builds straight from the place screen, then goes back to it and opens the minimap over
        // the finished build.
        place.getView().findViewById(R.id.frag_build_start).performClick();
        AppTestSupport.idle();
        activity.getSupportFragmentManager().popBackStack();
        AppTestSupport.idle();
        Fragment_Map map = map(activity, place.getView());
        // Index 57 * 112 + 58 now holds a colour other than grass, while index 55 * 112 + 58 is
        // still grass.
        assertEquals(Color.rgb(61, 61, 62), map.colors[57 * 112 + 58]);
        assertEquals(GRASS, map.colors[55 * 112 + 58]);
        activity.getSupportFragmentManager().popBackStack();
        AppTestSupport.idle();
    }

    // With an own file chosen (flag "1"), the footprint takes that file's width and length from Builder.get_size.
    @Test
    public void ownFileSetsFootprint() throws Exception {
        // A schematic file from OwnSchematicTest, chosen as the plan by flag "1".
        AppTestSupport.setPref("schematic_dir", OwnSchematicTest.ownFile().toString());
        AppTestSupport.setPref("flag", "1");
        AppTestSupport.world("w", StandInWorld.PALETTED, false, 0);
        Main_Activity activity = AppTestSupport.startMain();
        ((ListView) AppTestSupport.open(activity, new Fragment_Choose_Map()).getView().findViewById(R.id.frag_choose_lv))
                .performItemClick(null, 0, 0);
        AppTestSupport.idle();
        Fragment_Map map = map(activity, AppTestSupport.current(activity).getView());
        // This file's footprint is 6 wide and 3 deep: 67 to 73 and 79 to 82.
        assertEquals(new RectF(67, 79, 73, 82), drag(map, 70, 80));
        activity.getSupportFragmentManager().popBackStack();
        AppTestSupport.idle();
    }
}
