/*
 * Tests what follows a build: the result page's undo, open-game and back buttons, and the recovery
 * page reached from the options menu, which lists backup zips and restores or deletes them. build
 * presses Start on the place screen and returns the result page. site snapshots a fixed block
 * region at the player's position, so a restore is checked as equality with an earlier snapshot.
 * recovery opens the list through the menu item, and the dialog helpers read the latest dialog's
 * message or title.
 */
package com.miveno.mcredstone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import game.StandInWorld;

@RunWith(RobolectricTestRunner.class)
public class ResultAndRecoveryTest {

    private static Fragment_Result_Page build(Main_Activity activity) {
        AppTestSupport.place(activity).getView().findViewById(R.id.frag_build_start).performClick();
        AppTestSupport.idle();
        return (Fragment_Result_Page) AppTestSupport.current(activity);
    }

    private static String[] site(File world) throws Exception {
        // It is always the same box starting at the player's position 9, 63, 8, so snapshots taken
        // before and after a build can be compared element by element.
        return AppTestSupport.blocks(world, 9, 63, 8, 6, 3, 2);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static ListView recovery(Main_Activity activity) {
        // The menu item is passed straight to onOptionsItemSelected, so no menu needs to be
        // inflated or shown.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_recovery));
        AppTestSupport.idle();
        return AppTestSupport.current(activity).getView().findViewById(R.id.frag_choose_lv);
    }

    // Job 7: undo on the result page restores the world as it was before the build.
    @Test
    public void undoRestoresTheBackup() throws Exception {
        File world = AppTestSupport.world("w", StandInWorld.PALETTED, false, 0);
        String[] before = site(world);
        Main_Activity activity = AppTestSupport.startMain();
        Fragment_Result_Page result = build(activity);
        // The build must change the site first, otherwise the later equality would not show that
        // undo did anything.
        assertFalse(Arrays.equals(before, site(world)));

        View undo = result.getView().findViewById(R.id.frag_result_btn_3);
        undo.performClick();
        AppTestSupport.idle();
        assertArrayEquals(before, site(world));
        // Undo hides its own button once it has run.
        assertEquals(View.INVISIBLE, undo.getVisibility());
        assertEquals(activity.getString(R.string.recovery_3), ShadowToast.getTextOfLatestToast());
    }

    // Undo whose backup is gone keeps the built world and says it was not restored.
    @Test
    public void undoWithoutItsBackupKeepsTheWorld() throws Exception {
        File world = AppTestSupport.world("w", StandInWorld.PALETTED, false, 0);
        Main_Activity activity = AppTestSupport.startMain();
        Fragment_Result_Page result = build(activity);
        String[] built = site(world);
        // Deleting the zip that the build made leaves undo with nothing to restore from.
        new File(world.getParentFile(), "Backup/w.zip").delete();

        result.getView().findViewById(R.id.frag_result_btn_3).performClick();
        AppTestSupport.idle();
        assertArrayEquals(built, site(world));
        assertEquals(activity.getString(R.string.recovery_5), ShadowToast.getTextOfLatestToast());
    }

    // The result page's open game gives its error dialog where the game is not installed; back leads to the catalogue with the stack cleared.
    @Test
    public void openGameAndBackToCatalogue() throws Exception {
        AppTestSupport.world("w", StandInWorld.PALETTED, false, 0);
        Main_Activity activity = AppTestSupport.startMain();
        Fragment_Result_Page result = build(activity);
        result.getView().findViewById(R.id.frag_result_btn_1).performClick();
        // Robolectric has no game installed, so opening it gives the error dialog.
        assertEquals(activity.getString(R.string.error_mcpe), message(ShadowDialog.getLatestDialog()));

        result.getView().findViewById(R.id.frag_result_btn_2).performClick();
        AppTestSupport.idle();
        assertTrue(AppTestSupport.current(activity) instanceof Fragment_All_Buildings);
        // A count of 1 shows that the earlier entries were removed on the way to the catalogue.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    // Job 8: the menu's recovery lists the backups by world name and date; restore puts back that world alone; delete removes the zip.
    @Test
    public void recoveryListsRestoresAndDeletes() throws Exception {
        File world = AppTestSupport.world("w", StandInWorld.PALETTED, false, 0);
        File other = AppTestSupport.world("w2", StandInWorld.PALETTED, false, 0);
        // Dating w2's level.dat back keeps w the newest, so build places into w, and w2 is then
        // used to check that the restore leaves other worlds alone.
        new File(other, "level.dat").setLastModified(1000);
        String[] before = site(world);
        Main_Activity activity = AppTestSupport.startMain();
        build(activity);
        Calendar saved = Calendar.getInstance();
        saved.set(2020, Calendar.JANUARY, 2, 3, 4, 5);
        File zip = new File(world.getParentFile(), "Backup/w.zip");
        // The zip's modified time, cut to whole seconds, is what the recovery row prints.
        zip.setLastModified(saved.getTimeInMillis() / 1000 * 1000);

        ListView list = recovery(activity);
        // Only w was built, so only one backup row appears.
        assertEquals("World w | Saved 02/01/20 03:04:05\n", AppTestSupport.rows(list));

        list.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppTestSupport.idle();
        assertArrayEquals(before, site(world));
        assertTrue(new File(other, "level.dat").isFile());
        assertEquals(activity.getString(R.string.recovery_3), title());

        list.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertFalse(zip.exists());
        // Delete removes only the zip; the world folder is untouched.
        assertTrue(new File(world, "level.dat").isFile());
    }

    // A backup zipped with folder entries is restored; one cut short is not, the dialog says so and the world stays.
    @Test
    public void recoveryOfFolderEntriesAndOfACutBackup() throws Exception {
        File world = AppTestSupport.world("w", StandInWorld.PALETTED, false, 0);
        byte[] level = Files.readAllBytes(new File(world, "level.dat").toPath());
        File zip = new File(world.getParentFile(), "Backup/w.zip");
        zip.getParentFile().mkdir();
        // Writes the backup by hand, with separate directory entries for w/ and w/db/ ahead of the
        // files. zipFile skips folders, so db's files come only from the second loop.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("w/"));
            out.putNextEntry(new ZipEntry("w/db/"));
            for (File f : world.listFiles()) zipFile(out, f, "w/");
            for (File f : new File(world, "db").listFiles()) zipFile(out, f, "w/db/");
        }
        // level.dat is overwritten after zipping, so only a real restore brings its original bytes
        // back.
        Files.write(new File(world, "level.dat").toPath(), new byte[]{1});
        Main_Activity activity = AppTestSupport.startMain();
        ListView list = recovery(activity);
        list.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppTestSupport.idle();
        assertArrayEquals(level, Files.readAllBytes(new File(world, "level.dat").toPath()));
        assertEquals(activity.getString(R.string.recovery_3), title());

        byte[] whole = Files.readAllBytes(zip.toPath());
        // Keeping half the bytes cuts off the end of the zip, including its central directory, so
        // the archive is no longer complete.
        Files.write(zip.toPath(), Arrays.copyOf(whole, whole.length / 2));
        Files.write(new File(world, "level.dat").toPath(), new byte[]{1});
        list.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppTestSupport.idle();
        // level.dat keeps its one byte and db/CURRENT still exists, so the failed restore did not
        // remove the world's files.
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(new File(world, "level.dat").toPath()));
        assertTrue(new File(world, "db/CURRENT").isFile());
        assertEquals(activity.getString(R.string.recovery_5), title());
        // The parent holds only w and Backup, so the failed restore left no extra folder behind.
        assertEquals(2, world.getParentFile().list().length);
    }

    /**
     * Writes one entry named folder plus the file name, holding the file's whole content; folders
     * are skipped. Each entry is closed by the next putNextEntry or by closing the stream.
     */
    private static void zipFile(ZipOutputStream out, File f, String folder) throws Exception {
        if (f.isDirectory()) return;
        out.putNextEntry(new ZipEntry(folder + f.getName()));
        out.write(Files.readAllBytes(f.toPath()));
    }

    /**
     * Title of the newest dialog, used here for the outcome of a restore.
     */
    private static String title() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    // No backup: the recovery page gives its error dialog, whose Ok goes back.
    @Test
    public void noBackupGivesErrorDialog() {
        Main_Activity activity = AppTestSupport.startMain();
        recovery(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The test creates no world and no Backup folder, so the recovery page has nothing to
        // list.
        assertEquals(activity.getString(R.string.error_detail_1), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertTrue(AppTestSupport.current(activity) instanceof Fragment_All_Buildings);
    }
}
