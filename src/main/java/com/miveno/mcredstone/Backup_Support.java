/*
 * Backs up a world folder as a zip archive and puts it back later, taking every location from
 * shared preferences. init must supply the context first, since each preference read and write
 * goes through it. create_backup zips the folder named by the "directory" preference into a Backup
 * subfolder of the global path and stores that folder's name under "changed_name". undo_changes
 * reads the name back, sets the live folder aside under a timestamped name, extracts the zip into
 * the global path, and deletes the set-aside copy only when extraction succeeded; otherwise it
 * restores it. Progress goes to the log, and only undo_changes reports success to the caller.
 */
package com.miveno.mcredstone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

class Backup_Support {

    /**
     * Steps are logged under TAG, while per-entry zip and unzip detail goes under TAG2.
     */
    private final String TAG= "SUPPORT_LOG_MAIN";
    private final String TAG2= "SUPPORT_LOG_ZIP";

    //Caller
    private Context mContext;

    /************************* JUST HELP _BACKUP *************************/

    //getting last element from path
    private String getLastPathComponent(String filePath) {
        // String.split drops trailing empty strings, so "a/b/" and "a/b" both yield "b".
        String[] segments = filePath.split("/");
        String lastPathComponent = segments[segments.length - 1];
        return lastPathComponent;
    }

    //get directory from Prefs
    private String get_directory() {
        // This value is the map path chosen elsewhere; create_backup strips "db/" from it to find
        // the world folder.
        return mContext.getSharedPreferences("directory", Context.MODE_PRIVATE).getString("directory", "322");
    }

    //get global path from Prefs
    private String get_global_path() {
        // When nothing was stored, this falls back to the worlds folder on external storage; the
        // Backup folder and restored worlds both live under this path.
        return mContext.getSharedPreferences("global_path", Context.MODE_PRIVATE).getString("global_path", Environment.getExternalStorageDirectory().toString() + "/games/com.mojang/minecraftWorlds");
    }

    //get map folder name from Prefs
    private String get_name() {
        // An empty result means no backup has recorded a name yet, which makes undo_changes return
        // false.
        return mContext.getSharedPreferences("changed_name", Context.MODE_PRIVATE).getString("changed_name","");
    }

    //delet recursively and debug to log
    private static void rmdir(File path) {
        // A plain file passed here is left alone; only directories and their contents are removed,
        // deepest entries first, so each directory is empty by the time it is deleted.
        if (path.isDirectory()) {
            File[] c = path.listFiles();
            if (c != null) {
                for (File file : c) {

                    if (file.isDirectory()) {
                        rmdir(file);
                    }

                    file.delete();
                    Log.i("SUPPORT_LOG: ", "5/7 Deleted: " + file);
                }
            }

            // The top directory is deleted even when listFiles returned null, in which case it
            // fails if anything is left inside.
            if (path.delete() == false){
                Log.i("SUPPORT_LOG: ", "5/7 Can't_delete: " + path);
            }
        }
    }

    //Save folder from with we save converted world to Prefs
    private void save_name(String name) {
        // apply() writes asynchronously, but later reads through the same SharedPreferences still
        // see the new value.
        SharedPreferences sharedPref = mContext.getSharedPreferences("changed_name", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("changed_name", name);
        editor.apply();
    }

    //Unzip File(s) From Zip, true when every entry was written
    private boolean unZipIt(String zipFile, String outputFolder){

        byte[] buffer = new byte[1024];
        ZipInputStream zis = null;
        FileOutputStream fos = null;

        try{
            //create output directory is not exists
            File folder = new File(outputFolder);
            if(!folder.exists()){
                folder.mkdir();
            }

            //get the zip file content
            zis =
                    new ZipInputStream(new FileInputStream(zipFile));
            // The trailing separator keeps a sibling folder whose name merely begins with the same
            // text from passing the prefix test below.
            String canonicalOutput = folder.getCanonicalPath() + File.separator;
            //get the zipped file list entry
            ZipEntry ze = zis.getNextEntry();

            while(ze!=null){

                String fileName = ze.getName();
                File newFile = new File(outputFolder + File.separator + fileName);

                // Canonical paths resolve ".." segments, so an entry such as "../x" lands outside
                // the output folder and is skipped rather than written.
                if (!newFile.getCanonicalPath().startsWith(canonicalOutput)) {
                    Log.i(TAG2, "Skipped entry outside target folder: " + fileName);
                    ze = zis.getNextEntry();
                    continue;
                }

                Log.i(TAG2, "File unzip: "+ newFile.getAbsoluteFile());

                // Directory entries carry no data, so only the folder is created before moving on.
                if (ze.isDirectory()) {
                    newFile.mkdirs();
                    ze = zis.getNextEntry();
                    continue;
                }

                //create all non exists folders
                //else you will hit FileNotFoundException for compressed folder
                new File(newFile.getParent()).mkdirs();

                // An existing file at this path is overwritten, which is how restored data
                // replaces what is on disk.
                fos = new FileOutputStream(newFile);

                int len;
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }

                fos.close();
                ze = zis.getNextEntry();
            }

            zis.closeEntry();
            zis.close();

            Log.i(TAG, "==Unzip_done==");

        }catch(IOException ex){
            // Any I/O failure stops extraction part way; files already written stay in place, and
            // the caller must clean them up.
            ex.printStackTrace();
            try {
                if (fos != null) fos.close();
                if (zis != null) zis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    //send data for unzip
    private boolean unzip() {

        // Entries written by zipSubFolder start with the world folder's own name, so extracting
        // into the parent global path recreates the folder at its original location.
        String target_map = get_global_path();

        target_map = new File(target_map).toString();

        Log.i(TAG, "6/7 Map_path: " + target_map);

        // The archive name comes from the name create_backup saved, so it matches the zip that
        // method wrote.
        String target_file = get_global_path() + "/Backup/" + get_name() + ".zip";

        Log.i(TAG, "7/7 Zip_file: " + target_file);

        return unZipIt(target_file, target_map);
    }

    /************************* CREATE BACKUP *************************/

    //ZIP ONE FILE
    private boolean zipFileAtPath(String sourcePath, String toLocation) {

        final int BUFFER = 2048;

        File sourceFile = new File(sourcePath);

        try {

            FileOutputStream dest = new FileOutputStream(toLocation);

            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));

            // Passing the parent's path length makes each entry name start at the folder itself;
            // for source "/s/w/abc", parent "/s/w" has length 4, and "/s/w/abc/level.dat" becomes
            // entry "/abc/level.dat".
            if (sourceFile.isDirectory()) {

                zipSubFolder(out, sourceFile, sourceFile.getParent().length());

            }
            else {

                byte data[] = new byte[BUFFER];

                FileInputStream fi = new FileInputStream(sourcePath);

                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);

                // A single file is stored at the archive root under its bare name.
                ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));

                out.putNextEntry(entry);

                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {

                    out.write(data, 0, count);

                }

                origin.close();

            }

            out.close();

        } catch (Exception e) {

            // Any exception, including one thrown from zipSubFolder, is reported as false so
            // create_backup can discard the unfinished archive.
            e.printStackTrace();

            return false;

        }

        return true;

    }

    //ZIP MULTI FILE
    private void zipSubFolder(ZipOutputStream out, File folder,
                              int basePathLength) throws IOException {

        final int BUFFER = 2048;

        // Subfolders are walked recursively with the same basePathLength, so nested files keep
        // their full path below the zipped folder's parent.
        File[] fileList = folder.listFiles();

        BufferedInputStream origin = null;

        for (File file : fileList) {

            if (file.isDirectory()) {

                zipSubFolder(out, file, basePathLength);

            } else {

                String unmodifiedFilePath = file.getPath();

                // The prefix cut here is always the top folder's parent, never the current
                // subfolder, which keeps entry names relative to one fixed root.
                String relativePath = unmodifiedFilePath

                        .substring(basePathLength);

                Log.i(TAG2, "Relative Path: " + relativePath);

                FileInputStream fi = new FileInputStream(unmodifiedFilePath);

                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(relativePath);

                out.putNextEntry(entry);

                int count;

                byte data[] = new byte[BUFFER];

                while ((count = origin.read(data, 0, BUFFER)) != -1) {

                    out.write(data, 0, count);

                }

                origin.close();

            }

        }

    }

    /************************* PUBLIC _BACKUP *************************/

    //Create backup
    void create_backup() {

        Log.i(TAG, "==Creating_Backup==");

        //Getting directory of map
        String start_dir = get_directory();

        Log.i(TAG, "1/6 Start_dir: " + start_dir);

        String target_file = "";

        String map_name_without_slash = "";

        // For a stored path such as "/s/w/abc/db/", removing "db/" leaves "/s/w/abc/", the folder
        // that is zipped.
        map_name_without_slash = start_dir.replace("db/", "");

        Log.i(TAG, "2/6 Map_dir: " + map_name_without_slash);

        // Splitting "/s/w/abc/" gives trailing empty strings that split discards, so the last
        // element is "abc".
        String[] path_parts = map_name_without_slash.split("/");

        //Getting name of converted map folder
        target_file = path_parts[path_parts.length - 1];

        Log.i(TAG, "3/6 Map_name: " + target_file);

        //Saving this name for future use
        save_name(target_file);

        //Getting path to store backup folder
        String global_path = get_global_path();

        //Backup folder
        File target_folder = new File(global_path + "/Backup/");

        Log.i(TAG, "4/6 Target_dir: " + target_folder.toString());

        // mkdir creates only the last level, so the global path must already exist for the Backup
        // folder to be made.
        boolean exist = false;

        if (!target_folder.exists() == true) {
            exist = target_folder.mkdir();
        } else {
            exist = true;
        }

        //Go further only if the backup folder exists
        if (exist == true) {

            //We will need this PATH again and again.
            global_path = get_global_path();

            //The old backup file that we will delete.
            File old_file = new File(global_path + "/Backup/" + target_file + ".zip");

            // The previous archive is removed before the new one is written, so a failed zip
            // leaves no backup for this world at all.
            Log.i(TAG, "5/6 Old_file_remove: " + (old_file.exists() ? old_file.delete() : false));

            //Zipping it!

            boolean created = zipFileAtPath(map_name_without_slash, global_path + "/Backup/" + target_file + ".zip");

            //A partial zip is no backup
            if (!created) new File(global_path + "/Backup/" + target_file + ".zip").delete();

            // Even when zipping fails, the map name saved above stays in preferences.
            Log.i(TAG, "6/6 Target_file: " + global_path + "/Backup/" + target_file + ".zip" + (created ? " Was created!" : " Was not created!"));

            Log.i(TAG, "==Zip_done==");
        }
    }


    //caller init
    void init (Context context) {
        // Every other method reads preferences through this context, so it must be set before any
        // of them is called.
        mContext = context;
    }

    //undo changes, true when the backup was put in place of the world
    boolean undo_changes() {

        Log.i(TAG, "==Undo_changes_started==");
        // The name saved by the most recent create_backup decides both which world folder is
        // replaced and which archive is read.
        String target_folder = get_name();
        //no backup saved a map name yet
        if (target_folder.isEmpty()) return false;
        //dir where world folder located
        String global_path = get_global_path();
        //world folder path
        String world_path = global_path + "/" + target_folder;

        Log.i(TAG, "1/7 Target_folder: " + world_path);
        Log.i(TAG, "2/7 Target_map: " + target_folder);
        Log.i(TAG, "3/7 Deleting: " + world_path);

        File temp = new File(world_path);
        // Appending the current time in milliseconds gives the set-aside folder a name that does
        // not collide with the world folder the zip will recreate.
        File path = new File(temp.getAbsolutePath() + System.currentTimeMillis());
        // The rename result is only logged and never checked.
        Log.i(TAG, "4/7 Rename: " + temp.renameTo(path));
        //the old world is deleted only once the backup is in place
        if (!unzip()) {
            // On a failed extraction, whatever was partly written under the original name is
            // removed first, so the set-aside folder can be renamed back into that freed path.
            rmdir(temp);
            path.renameTo(temp);
            return false;
        }
        try {
            // The set-aside copy is removed only after the backup is fully in place.
            rmdir(path);
        } catch (NullPointerException e) {
            //if there isn't such directory
            Log.i(TAG, "5/7 Delete_result: NULL_POINTER");
        }
        return true;
    }
}
