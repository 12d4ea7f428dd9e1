package com.miveno.mcredstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.nononsenseapps.filepicker.FilePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import game.StandInWorld;

@RunWith(RobolectricTestRunner.class)
public class WorldListTest {

    /**
     * Milliseconds in one minute, used to turn played's minute ages into file times.
     */
    private static final long MINUTE = 60000;

    private static File played(String folder, long minutesAgo) throws Exception {
        File world = AppTestSupport.world(folder, StandInWorld.PALETTED, false, 0);
        new File(world, "level.dat").setLastModified(System.currentTimeMillis() - minutesAgo * MINUTE);
        return world;
    }

    // Job 4: worlds with level.dat newest first, named from levelname.txt, labelled by last play; a tap saves name and db/ and opens the place screen.
    @Test
    public void listsWorldsNewestFirstAndOpensPlace() throws Exception {
        // The ages are 2 days, 5 minutes and 90 minutes; the 90-minute world is labelled 1 hour
        // ago.
        played("b", 2 * 24 * 60);
        played("a", 5);
        File c = played("c", 90);
        // A folder without level.dat sits beside the worlds and must not add a row.
        new File(c.getParentFile(), "no_level").mkdirs();
        Main_Activity activity = AppTestSupport.startMain();
        ListView list = AppTestSupport.worldList(activity).getView().findViewById(R.id.frag_choose_lv);
        assertEquals("World a | Last played 5 minutes ago\nWorld c | Last played 1 hour ago\n"
                + "World b | Last played 2 days ago\n", AppTestSupport.rows(list));

        list.performItemClick(null, 1, 1);
        AppTestSupport.idle();
        assertEquals("World c", AppTestSupport.pref("name"));
        // The saved directory is the world folder plus "/db/", the same form of path the Builder
        // is opened with.
        assertEquals(c + "/db/", AppTestSupport.pref("directory"));
        assertTrue(AppTestSupport.current(activity) instanceof Fragment_Choose_Place);
    }

    // No world: the dialog's open game gives its error dialog where the game is not installed; cancel goes back to the details page.
    @Test
    public void noWorldDialogOpenGameAndCancel() {
        Main_Activity activity = AppTestSupport.startMain();
        AppTestSupport.worldList(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDialog && dialog.isShowing());
        TextView open = dialog.findViewById(R.id.btn_open_mcpe);
        open.performClick();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_mcpe),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The open button keeps its own text after the error dialog.
        assertEquals(activity.getString(R.string.popup_btn_txt_1_a), open.getText().toString());

        dialog.findViewById(R.id.btn_cancel).performClick();
        AppTestSupport.idle();
        assertFalse(dialog.isShowing());
        assertTrue(AppTestSupport.current(activity) instanceof Fragment_Pick_Building);
    }

    // No world (list opened at start by "start_from" 2): choose folder starts the picker; its answer is saved as the custom path and that folder's worlds are listed.
    @Test
    public void noWorldPickedFolderIsListed() throws Exception {
        // Because the list opens at launch, there is no worldList call, and the no-world dialog is
        // already the latest one after the controller starts.
        AppTestSupport.setPref("start_from", "2");
        ActivityController<Main_Activity> controller = AppTestSupport.startMainController();
        Main_Activity activity = controller.get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_do_it).performClick();
        // The picker is started for a result, so it is taken from the shadow's queue of
        // started-for-result activities and checked to be in directory mode.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(FilePickerActivity.MODE_DIR, picker.getIntExtra(FilePickerActivity.EXTRA_MODE, -1));

        // The picked folder lies outside the game's folder, under "other" on external storage, and
        // holds a world named Far World.
        File other = StandInWorld.create(new File(Environment.getExternalStorageDirectory(), "other"), "w9", "Far World",
                StandInWorld.PALETTED, false, 8.5f, 65.62f, 8.5f, 0).getParentFile();
        // The result is delivered while the activity is stopped and is handled on restart and
        // resume, as when coming back from the picker.
        controller.pause().stop();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                FileProvider.getUriForFile(activity, "com.miveno.mcredstone.provider", other)));
        controller.restart().resume();
        AppTestSupport.idle();

        assertEquals(other.getCanonicalPath(), AppTestSupport.pref("custom_path"));
        // Only Far World is listed; its level.dat was just written, hence 0 minutes.
        assertEquals("Far World | Last played 0 minutes ago\n",
                AppTestSupport.rows(AppTestSupport.current(activity).getView().findViewById(R.id.frag_choose_lv)));
    }
}
