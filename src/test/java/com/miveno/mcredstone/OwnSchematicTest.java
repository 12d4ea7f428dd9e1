/*
 * Checks, under Robolectric, the screen that lists the user's own .schematic files from the game's
 * Schematic folder on external storage. With one file copied in, the list shows it with its
 * modified time, and tapping it stores the flag and schematic_dir preferences before the world
 * list and place screen build that same file. With none, the screen shows its empty-folder text.
 * ownFile is the fixture that puts the asset copy in place.
 */
package com.miveno.mcredstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.miveno.mcredstone.builder.classes.EnumFacing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Calendar;

import game.StandInWorld;

@RunWith(RobolectricTestRunner.class)
public class OwnSchematicTest {

    /**
     * Creates the folder the chooser scans and copies the bundled plan_2_0 asset into it.
     * Files.copy does not create parent folders and throws if the target exists, so mkdirs must
     * come first and a test may call this only once.
     */
    static File ownFile() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/Schematic");
        dir.mkdirs();
        File own = new File(dir, "mine.v2.schematic");
        Files.copy(RuntimeEnvironment.getApplication().getAssets().open("plan_2_0.schematic"), own.toPath());
        return own;
    }

    // Job 11: the own schematics are listed with dates; picking one sets flag "1", then the world list and place screen build that file.
    @Test
    public void pickedFileIsBuilt() throws Exception {
        File own = ownFile();
        // A file without the .schematic ending is added, so the single expected row also shows
        // that other files are left out.
        new File(own.getParentFile(), "notes.txt").createNewFile();
        Calendar saved = Calendar.getInstance();
        saved.set(2020, Calendar.JANUARY, 2, 3, 4, 5);
        // The sub-second part is dropped so that the seconds printed in the row match the time set
        // here.
        own.setLastModified(saved.getTimeInMillis() / 1000 * 1000);
        File world = AppTestSupport.world("w", StandInWorld.PALETTED, false, 0);
        Main_Activity activity = AppTestSupport.startMain();
        Fragment_Choose_Schematic screen = AppTestSupport.open(activity, new Fragment_Choose_Schematic());
        assertEquals(activity.getString(R.string.pro_function_2),
                ((TextView) screen.getView().findViewById(R.id.schematic_tv)).getText().toString());
        ListView list = screen.getView().findViewById(R.id.frag_schematic_lv);
        // The row is the file name without .schematic, then its saved time, and ends in a newline.
        assertEquals("mine.v2 | Saved 02/01/20 03:04:05\n", AppTestSupport.rows(list));

        list.performItemClick(null, 0, 0);
        AppTestSupport.idle();
        assertEquals("1", AppTestSupport.pref("flag"));
        assertEquals(own.toString(), AppTestSupport.pref("schematic_dir"));
        ((ListView) AppTestSupport.current(activity).getView().findViewById(R.id.frag_choose_lv)).performItemClick(null, 0, 0);
        AppTestSupport.idle();
        AppTestSupport.current(activity).getView().findViewById(R.id.frag_build_start).performClick();
        AppTestSupport.idle();
        AppTestSupport.assertBuilt(world, 9, 63, 8, new FileInputStream(own), EnumFacing.NONE);
        assertTrue(AppTestSupport.current(activity) instanceof Fragment_Result_Page);
    }

    // No .schematic in the game's Schematic folder: the screen says so.
    @Test
    public void noFileSaysSo() throws Exception {
        AppTestSupport.world("w", StandInWorld.PALETTED, false, 0);
        Main_Activity activity = AppTestSupport.startMain();
        Fragment_Choose_Schematic screen = AppTestSupport.open(activity, new Fragment_Choose_Schematic());
        assertEquals(activity.getString(R.string.pro_function_3),
                ((TextView) screen.getView().findViewById(R.id.schematic_tv)).getText().toString());
    }
}
