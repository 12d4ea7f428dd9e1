package com.miveno.mcredstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miveno.mcredstone.builder.classes.EnumFacing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import game.StandInWorld;

@RunWith(RobolectricTestRunner.class)
public class PlaceAndBuildTest {

    /**
     * Throws ClassCastException if the view with this id is not a TextView.
     */
    private static String text(Fragment place, int id) {
        return ((TextView) place.getView().findViewById(id)).getText().toString();
    }

    private static void click(Fragment place, int id) {
        place.getView().findViewById(id).performClick();
    }

    /**
     * Starts a long press, advances the main looper's clock by the given seconds so that whatever
     * the press scheduled on the main thread runs for that long, then sends ACTION_UP. It returns
     * the height shown once the hold has ended.
     */
    private static String hold(Fragment place, int id, int seconds) {
        View button = place.getView().findViewById(id);
        button.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        return text(place, R.id.height_txt);
    }

    /**
     * Takes the newest dialog, so it must be called while the error dialog is the latest one. It
     * presses Ok and asserts the app went back to the world list.
     */
    private static String error(Main_Activity activity) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertTrue(AppTestSupport.current(activity) instanceof Fragment_Choose_Map);
        return message;
    }

    // Job 5: the player's X/Y/Z fill the fields; Start backs the world up, builds the plan there and opens the result page.
    @Test
    public void startBuildsAtThePlayer() throws Exception {
        File world = AppTestSupport.world("w", StandInWorld.PALETTED, false, 0);
        Main_Activity activity = AppTestSupport.startMain();
        Fragment_Choose_Place place = AppTestSupport.place(activity);
        assertEquals("9 63 8", text(place, R.id.et1) + " " + text(place, R.id.height_txt) + " " + text(place, R.id.et2));
        assertFalse(place.getView().findViewById(R.id.et1).isEnabled());

        click(place, R.id.frag_build_start);
        AppTestSupport.idle();
        // The backup zip sits in a Backup folder beside the world folder and is named after the
        // world folder.
        assertTrue(new File(world.getParentFile(), "Backup/w.zip").isFile());
        AppTestSupport.assertBuilt(world, 9, 63, 8, activity.getAssets().open("plan_0_0.schematic"), EnumFacing.NONE);
        assertTrue(AppTestSupport.current(activity) instanceof Fragment_Result_Page);
    }

    // With no building saved, the place screen opens and builds plan_0_0, the plan of its fallback pack 0 and position 0.
    @Test
    public void noSavedBuildingBuildsTheFallbackPlan() throws Exception {
        File world = AppTestSupport.world("w", StandInWorld.PALETTED, false, 0);
        Main_Activity activity = AppTestSupport.startMain();
        ((ListView) AppTestSupport.open(activity, new Fragment_Choose_Map()).getView().findViewById(R.id.frag_choose_lv))
                .performItemClick(null, 0, 0);
        AppTestSupport.idle();
        click(AppTestSupport.current(activity), R.id.frag_build_start);
        AppTestSupport.idle();
        AppTestSupport.assertBuilt(world, 9, 63, 8, activity.getAssets().open("plan_0_0.schematic"), EnumFacing.NONE);
    }

    // A build of an unreadable file gives the error dialog; once it is cancelled, a good build opens the result page.
    @Test
    public void failedBuildThenGoodBuild() throws Exception {
        File world = AppTestSupport.world("w", StandInWorld.PALETTED, false, 0);
        File bad = new File(world.getParentFile(), "bad.schematic");
        // Three arbitrary bytes cannot be read as a schematic, which drives Start into the error
        // path.
        Files.write(bad.toPath(), new byte[]{1, 2, 3});
        Main_Activity activity = AppTestSupport.startMain();
        Fragment_Choose_Place place = AppTestSupport.place(activity);
        // Flag "1" together with schematic_dir makes Start build that file, the same values the
        // own-schematic chooser stores when a file is picked.
        AppTestSupport.setPref("flag", "1");
        AppTestSupport.setPref("schematic_dir", bad.toString());
        click(place, R.id.frag_build_start);
        AppTestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(".schematic error", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.cancel();

        // Flag "0" makes the next Start use the bundled plan again, so the same screen can succeed
        // after the failure.
        AppTestSupport.setPref("flag", "0");
        click(place, R.id.frag_build_start);
        AppTestSupport.idle();
        assertTrue(AppTestSupport.current(activity) instanceof Fragment_Result_Page);
    }

    // The checkbox frees X/Z or locks them back to the player; the fields, height and rotation button choose where and how it is built.
    @Test
    public void checkboxFieldsAndRotationChooseThePlace() throws Exception {
        File world = AppTestSupport.world("w", StandInWorld.PALETTED, false, 0);
        Main_Activity activity = AppTestSupport.startMain();
        Fragment_Choose_Place place = AppTestSupport.place(activity);
        TextView x = place.getView().findViewById(R.id.et1), z = place.getView().findViewById(R.id.et2);
        // First pass: X is freed, set to 20 and the height lowered, then locked again. The
        // assertion shows that locking resets X to the player's 9 and the height to 63, dropping
        // edits made while free.
        click(place, R.id.switch1);
        assertTrue(x.isEnabled() && z.isEnabled());
        x.setText("20");
        click(place, R.id.minus);
        click(place, R.id.switch1);
        assertFalse(x.isEnabled() || z.isEnabled());
        assertEquals("9 63", x.getText() + " " + text(place, R.id.height_txt));

        // Second pass: X and Z are freed to 20 and 30, the height goes from 63 to 62, and ib_2
        // turns the rotation so the plan is built facing UP.
        click(place, R.id.switch1);
        x.setText("20");
        z.setText("30");
        click(place, R.id.minus);
        click(place, R.id.ib_2);
        click(place, R.id.frag_build_start);
        AppTestSupport.idle();
        AppTestSupport.assertBuilt(world, 20, 62, 30, activity.getAssets().open("plan_0_0.schematic"), EnumFacing.UP);
    }

    // +/- and long presses keep the height within 0..256 (newer worlds) or 0..128 (older), with the warning when the build passes the top.
    @Test
    public void heightLimitsAndWarning() throws Exception {
        // The old column world's level.dat is dated far back, so it sorts second and the place
        // screen first opens the new paletted world.
        AppTestSupport.world("new", StandInWorld.PALETTED, false, 0);
        new File(AppTestSupport.world("old", StandInWorld.COLUMNS, false, 0), "level.dat").setLastModified(1000);
        Main_Activity activity = AppTestSupport.startMain();
        Fragment_Choose_Place place = AppTestSupport.place(activity);
        View warning = place.getView().findViewById(R.id.frag_place_tv_4);
        assertEquals(View.INVISIBLE, warning.getVisibility());
        // From 63, one click and a 15-second hold reach the cap of 256, a further click stays
        // there, and the warning is shown.
        click(place, R.id.plus);
        assertEquals("256", hold(place, R.id.plus, 15));
        click(place, R.id.plus);
        assertEquals("256", text(place, R.id.height_txt));
        assertEquals(View.VISIBLE, warning.getVisibility());
        // Two steps down the warning is still shown and a third hides it, so the warning depends
        // on more than the height reaching the cap.
        click(place, R.id.minus);
        click(place, R.id.minus);
        assertEquals(View.VISIBLE, warning.getVisibility());
        click(place, R.id.minus);
        assertEquals(View.INVISIBLE, warning.getVisibility());
        // A 20-second hold down ends at 0, and one more click does not go below it.
        assertEquals("0", hold(place, R.id.minus, 20));
        click(place, R.id.minus);
        assertEquals("0", text(place, R.id.height_txt));

        // Popping the back stack returns to the world list, where row 1 is the old world with its
        // lower cap of 128.
        activity.getSupportFragmentManager().popBackStack();
        AppTestSupport.idle();
        ((ListView) AppTestSupport.current(activity).getView().findViewById(R.id.frag_choose_lv)).performItemClick(null, 1, 1);
        AppTestSupport.idle();
        click(AppTestSupport.current(activity), R.id.plus);
        assertEquals("128", hold(AppTestSupport.current(activity), R.id.plus, 10));
    }

    // A player in the nether, or a world whose database cannot be read, gets its error dialog, whose Ok goes back to the world list.
    @Test
    public void netherAndUnreadableWorldGiveErrorDialogs() throws Exception {
        AppTestSupport.world("nether", StandInWorld.PALETTED, false, 1);
        File broken = AppTestSupport.world("broken", StandInWorld.PALETTED, false, 0);
        // Emptying db makes this world unreadable. Its level.dat is dated back, so it becomes row
        // 1 while the nether world, row 0, opens first.
        for (File f : new File(broken, "db").listFiles()) f.delete();
        new File(broken, "level.dat").setLastModified(1000);
        Main_Activity activity = AppTestSupport.startMain();
        AppTestSupport.place(activity);
        // Dimension 1 of the nether player gives error_2_d. Ok returns to the list, and from there
        // the broken world gives error_1_d.
        assertEquals(activity.getString(R.string.error_2_d), error(activity));
        ((ListView) AppTestSupport.current(activity).getView().findViewById(R.id.frag_choose_lv)).performItemClick(null, 1, 1);
        AppTestSupport.idle();
        assertEquals(activity.getString(R.string.error_1_d), error(activity));
    }
}
