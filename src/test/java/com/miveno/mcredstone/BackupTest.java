package com.miveno.mcredstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipFile;

import game.StandInWorld;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Walks the tree recursively, keyed by path relative to the world. ISO-8859-1 maps each byte
     * to exactly one char, so binary files compare byte for byte.
     */
    private static void read(File dir, String prefix, Map<String, String> into) throws Exception {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) read(f, prefix + f.getName() + "/", into);
            else into.put(prefix + f.getName(), new String(Files.readAllBytes(f.toPath()), "ISO-8859-1"));
        }
    }

    // guards the zip of the whole world and undo putting back exactly its files (removed ones back, added ones gone, no copy left)
    @Test
    public void undoPutsBackExactlyTheZippedWorld() throws Exception {
        File world = AppTestSupport.world("saved", StandInWorld.PALETTED, false, 0);
        // Stored in the app's form, ending in /db/. The zip is expected to be named after the
        // world folder, saved.
        AppTestSupport.setPref("directory", world + "/db/");
        Map<String, String> before = new TreeMap<>();
        read(world, "", before);

        Backup_Support backup = new Backup_Support();
        backup.init(RuntimeEnvironment.getApplication());
        backup.create_backup();
        try (ZipFile zip = new ZipFile(new File(world.getParentFile(), "Backup/saved.zip"))) {
            // Entry count equal to file count: one entry per file and none for folders.
            assertEquals(before.size(), zip.size());
        }
        // create_backup records the world's folder name in changed_name, which undo relies on.
        assertEquals("saved", AppTestSupport.pref("changed_name"));

        // One file removed, one overwritten and one added, so undo must handle each kind of
        // change.
        new File(world, "levelname.txt").delete();
        Files.write(new File(world, "level.dat").toPath(), new byte[]{1});
        Files.write(new File(world, "db/000999.log").toPath(), new byte[]{2});

        backup.undo_changes();
        Map<String, String> after = new TreeMap<>();
        read(world, "", after);
        // Equal maps mean the same set of paths with the same bytes.
        assertEquals(before, after);
        // Only the world and the Backup folder remain beside it, so no extracted copy is left
        // over.
        assertEquals(2, world.getParentFile().list().length);
    }

    // a world folder that can't be zipped leaves no zip behind; undo before any backup named a world touches no world
    @Test
    public void failedBackupAndEarlyUndoTouchNothing() throws Exception {
        File world = AppTestSupport.world("saved", StandInWorld.PALETTED, false, 0);
        // Names a world folder that does not exist, so zipping it cannot succeed.
        AppTestSupport.setPref("directory", world.getParent() + "/gone/db/");
        Backup_Support backup = new Backup_Support();
        backup.init(RuntimeEnvironment.getApplication());
        backup.create_backup();
        assertFalse(new File(world.getParentFile(), "Backup/gone.zip").exists());

        // An empty changed_name stands for a state in which no backup has named a world.
        AppTestSupport.setPref("changed_name", "");
        backup.undo_changes();
        // The existing world still has its level.dat.
        assertTrue(new File(world, "level.dat").isFile());
    }
}
