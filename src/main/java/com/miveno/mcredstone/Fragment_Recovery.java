/*
 * Lists the zip backups kept in the Backup subfolder of the worlds directory and lets the user
 * restore or delete each one. start() builds the rows from that folder's listFiles order. Each row
 * shows the name of the matching live world, or else the zip name, along with the backup's
 * modification time. Restoring runs recovery_task: move_old_aside renames the current world folder
 * of the same name, unzip extracts the archive into the worlds directory, and then the renamed
 * copy is either deleted or moved back. remove_recovery and unzip list the Backup folder again and
 * pick entries by row position, so they depend on getting the same order start() saw.
 */
package com.miveno.mcredstone;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Fragment_Recovery extends Fragment {
    /**
     * Row chosen for restore; set by the click handler before task.execute() because the task
     * takes no parameters, and read by doInBackground.
     */
    int global_pos;
    /**
     * Zip file name without ".zip" for each row, in row order; used to find the live world folder
     * to move aside and to rebuild its path after extraction.
     */
    String[] real_tittle;
    recovery_task task;
    /**
     * Set in onCreateView; unZipIt creates this folder if it is missing.
     */
    String OUTPUT_FOLDER;
    SimpleAdapter adapter;
    ListView listView;
    /**
     * Keys shared by the row maps and the SimpleAdapter's from-array, which binds TITLE to text1
     * and UPDATE to text2.
     */
    private static final String TITLE = "name";
    private static final String UPDATE = "description";
    ArrayList<HashMap<String, Object>> mList;
    Boolean error = false;
    AlertDialog.Builder builderSingle;
    AlertDialog.Builder builderInner;
    String directory;
    /**
     * Display title for each row, used as the title of the action dialog.
     */
    String[] names;
    //the old world, kept aside until the backup is in place
    File old_world;
    /**
     * Result of unzip, written on the background thread and read by onPostExecute to choose the
     * message.
     */
    boolean restored;
    /**
     * Depth-first: each subdirectory is emptied before it is deleted. A null listFiles result
     * skips the children, and a plain-file argument is left untouched.
     */
    public static void rmdir(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File aFile : files) {
                    if (aFile.isDirectory()) {
                        rmdir(aFile);
                    }
                    aFile.delete();
                    System.out.println("Deleted: "+aFile);
                }
            }
            if (!dir.delete()) {
                System.out.println("Can't delete folder: "+dir);
            }
        }
    }
    /**
     * Unlike rmdir, this also deletes a path that is a plain file.
     */
    void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                DeleteRecursive(child);
            }
        }
            fileOrDirectory.delete();
    }
    ProgressDialog pd;
    /**
     * Read on every call rather than cached, so a changed "global_path" setting applies to the
     * next listing or restore.
     */
    String get_global_path(){
        final SharedPreferences settings_global = getActivity().getSharedPreferences("global_path", Context.MODE_PRIVATE);
            return settings_global.getString("global_path", Environment.getExternalStorageDirectory().toString()+"/games/com.mojang/minecraftWorlds");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_map, container, false);
        ((Main_Activity) getActivity()).toolbar_tittle.setText(getActivity().getString(R.string.ab_recovery));
        listView = (ListView) view.findViewById(R.id.frag_choose_lv);
        OUTPUT_FOLDER = get_global_path();
        // Must run after listView is assigned, because start() sets the adapter on it.
        start();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                builderSingle = new AlertDialog.Builder(getActivity());
                builderSingle.setIcon(R.drawable.ic_backup);
                builderSingle.setTitle(names[position]);
                // Item 0 is restore and item 1 is delete; the switch below matches these indices.
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
                arrayAdapter.add(getString(R.string.recovery_0));
                arrayAdapter.add(getString(R.string.recovery_1));
                builderSingle.setNegativeButton(getString(R.string.recovery_2), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String strName = arrayAdapter.getItem(which);
                        builderInner = new AlertDialog.Builder(getActivity());
                        switch (which) {
                            case 0:
                                global_pos = position;
                                task = new recovery_task();
                                task.execute();
                                break;
                            case 1:
                                // start() lists the Backup folder again so the deleted entry drops
                                // out; if none are left it shows the error dialog, whose OK leaves
                                // this screen.
                                remove_recovery(position);
                                start();
                                builderInner.setMessage("");
                                builderInner.setTitle(getString(R.string.recovery_4));
                                builderInner.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                break;
                        }
                        // The restore path shows its result from onPostExecute through the same
                        // builderInner, so only the delete path shows it here.
                        if (which != 0) builderInner.show();
                    }
                });
                builderSingle.show();
            }

        });
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    /**
     * Looks for a folder in the worlds directory named real_tittle[pos] and renames it to that
     * path plus the current milliseconds, e.g. ".../MyWorld" becomes ".../MyWorld" followed by
     * digits. It records the new path in old_world; when nothing matches, old_world keeps the null
     * that doInBackground set.
     */
    void move_old_aside(int pos){
        String output = "";
        String appBaseDir = get_global_path();
        File currentMapsFolder = new File(appBaseDir);
        File[] MapsFolderContent = currentMapsFolder.listFiles();
        try {
            for (int i = 0; i < MapsFolderContent.length; i++) {
                String map_name = real_tittle[pos];
                String current_map_dir = MapsFolderContent[i].toString();
                Boolean to_delete = MapsFolderContent[i].getName().equals(map_name);
                System.out.println("CURRENT_MAP_DIR " + current_map_dir);
                System.out.println("CURRENT_MAP_NAME " + map_name);
                if (to_delete) {
                    System.out.println("WANT DELETE "+current_map_dir);
                    File ned_dir = new File(current_map_dir);
                    File to = new File(ned_dir.getAbsolutePath()+System.currentTimeMillis());
                    boolean rename = ned_dir.renameTo(to);
                    System.out.println("RENAME RESULT: "+rename);
                    old_world = to;
                    output = "MOVED ASIDE: DONE";
                    System.out.println(output);
                }
            }
        }catch (NullPointerException e){

        }
    }
    /**
     * Deletes the entry at pos in the current listing of the Backup folder; pos is only valid if
     * that order matches the one start() used to build the rows.
     */
    void remove_recovery(int pos){
        String appBaseDir = get_global_path();
        File currentMapsFolder = new File(appBaseDir+"/Backup");
        File[] MapsFolderContent = currentMapsFolder.listFiles();
            String [] to_map = new String[MapsFolderContent.length];
            for (int i = 0; i < MapsFolderContent.length; i++) {
                String current_map_dir = MapsFolderContent[i].toString();
                to_map[i] = current_map_dir;
            }
            File ned_dir = new File(to_map[pos]);
        DeleteRecursive(ned_dir);
    }
    /**
     * OK pops the back stack and leaves this screen; because the dialog is cancelable, Back closes
     * it without popping.
     */
    void send_error(String error_detail, String error_code){
            AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
            build.setMessage(error_detail);
            build.setTitle(error_code);
            build.setCancelable(true);
            build.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getFragmentManager().popBackStack();
                        }
                    });
            build.create().show();
    }
    /**
     * For each backup, the title comes from levelname.txt in the world folder whose name equals
     * the zip name without ".zip". If no such folder is found, the zip base name is used, and if
     * reading fails, the full file name is used.
     */
    void start(){
        String appBaseDir = get_global_path();
        File currentMapsFolder = new File(appBaseDir+"/Backup");
        File[] MapsFolderContent = currentMapsFolder.listFiles();
            if(MapsFolderContent != null) {
                mList = new ArrayList<HashMap<String, Object>>();
                names = new String[MapsFolderContent.length];
                // An empty Backup folder shows the error, but an empty adapter is still set below.
                if (MapsFolderContent.length == 0){
                    send_error(getString(R.string.error_detail_1), getString(R.string.error_code_1));
                }else {
                    for (int i = 0; i < MapsFolderContent.length; i++) {
                        String timeStamp = null;
                        File file = new File(MapsFolderContent[i].toString());
                        Date lastModDate = new Date(file.lastModified());
                        // File time formatted as day/month/year and 24-hour time, e.g. "05/03/21
                        // 14:07:09".
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
                        timeStamp = sdf.format(lastModDate);
                        String map_name = "";
                        try {
                            String test[] = MapsFolderContent[i].toString().split("/");
                            // Removes every ".zip" in the name, e.g. "World.zip" becomes "World".
                            String bez_rashireniya = test[test.length-1].replace(".zip", "");
                            String appBaseDir_new = get_global_path();
                            File currentMapsFolder_new = new File(appBaseDir_new);
                            File[] MapsFolderContent_new = currentMapsFolder_new.listFiles();
                            // Allocate once so titles of earlier backups are kept
                            if (i == 0) {
                                // Both branches allocate one slot per backup, since the else
                                // branch runs only when the two counts are equal.
                                if (MapsFolderContent_new.length != MapsFolderContent.length){
                                    real_tittle = new String[MapsFolderContent.length];
                                }else{
                                    real_tittle  = new String[MapsFolderContent_new.length];
                                }
                            }
                            System.out.println("REAL TITTLE "+bez_rashireniya);
                            real_tittle[i] = bez_rashireniya;
                            // Scans every world folder: a match reads levelname.txt, joining its
                            // lines with no separator, while non-matches only fill map_name if it
                            // is still empty.
                            for (int k = 0; k < MapsFolderContent_new.length; k++) {
                                String current_map_dir = MapsFolderContent_new[k].toString();
                                Boolean matches = MapsFolderContent_new[k].getName().equals(bez_rashireniya);
                                if (matches) {
                                    File nextFile = new File(current_map_dir + "/levelname.txt");
                                    StringBuilder text = new StringBuilder();
                                    BufferedReader br = new BufferedReader(new FileReader(nextFile));
                                    String line;
                                    while ((line = br.readLine()) != null) {
                                        text.append(line);
                                    }
                                    br.close();
                                    map_name = text.toString();
                                } else {
                                    // Reference comparison, true only while map_name still holds
                                    // the "" literal it started with, so a name read from
                                    // levelname.txt is never replaced by the zip name.
                                    if (map_name == ""){
                                        map_name = bez_rashireniya;
                                    }
                                }
                            }
                        } catch (IOException e) {
                            // Keeps the text after the last slash, e.g. ".../Backup/World.zip"
                            // becomes "World.zip".
                            map_name = MapsFolderContent[i].toString().replaceFirst(".*/([^/]+)", "$1");
                        }
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put(TITLE, map_name);
                        System.out.println("Tittle/"+map_name+"/");
                        map.put(UPDATE, getString(R.string.last_backup)+" "+timeStamp);
                        mList.add(map);
                        names[i] = map_name;
                    }
                }
                adapter = new SimpleAdapter(getActivity(), mList, R.layout.fragment_choose_map_item,
                        new String[]{TITLE, UPDATE}, new int[]{R.id.text1, R.id.text2});
                listView.setAdapter(adapter);
            }else {send_error(getString(R.string.error_detail_1), getString(R.string.error_code_1));}
    }


    /**
     * onPreExecute shows a spinner that can't be dismissed, doInBackground does the file work off
     * the UI thread, and onPostExecute reports the result through builderInner, which the click
     * handler created before execute().
     */
    class recovery_task extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Cleared so that a renamed folder from an earlier run is neither restored nor deleted
            // by this one.
            old_world = null;
            move_old_aside(global_pos);
            restored = unzip(global_pos);
            File world = new File(get_global_path(), real_tittle[global_pos]);
            // On failure with a copy set aside, whatever extraction left at the world path is
            // removed and the old folder is renamed back. On success the set-aside copy is
            // deleted. If no world was set aside, nothing is removed either way.
            if (!restored && old_world != null) {
                rmdir(world);
                old_world.renameTo(world);
            } else if (old_world != null) {
                rmdir(old_world);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pd.dismiss();
            builderInner.setMessage("");
            // recovery_3 is shown on success and recovery_5 on failure.
            builderInner.setTitle(getString(restored ? R.string.recovery_3 : R.string.recovery_5));
            builderInner.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builderInner.show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setIndeterminateDrawable(getActivity().getResources().getDrawable(R.drawable.progress_drawable));
            pd.setMessage(getActivity().getString(R.string.plz_wait));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMax(1024);
            pd.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            pd.setProgress(values[0]);
        }
    }

    /**
     * Streams each zip entry into outputFolder through a 1 KB buffer. It returns true only if
     * every entry was handled without an IOException; that result drives the rollback in
     * doInBackground.
     */
    public boolean unZipIt(String zipFile, String outputFolder){
        byte[] buffer = new byte[1024];
        ZipInputStream zis = null;
        FileOutputStream fos = null;
        try{
            //create output directory if it does not exist
            File folder = new File(OUTPUT_FOLDER);
            if(!folder.exists()){
                folder.mkdir();
            }
            //get the zip file content
            zis = new ZipInputStream(new FileInputStream(zipFile));
            String basePath = new File(outputFolder + File.separator).getCanonicalPath();
            // The trailing separator makes the prefix check below match whole path components;
            // without it, "/x/worlds" would also accept "/x/worlds2/a".
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            //get the zipped file list entry
            ZipEntry ze = zis.getNextEntry();
            while(ze != null){
                String fileName = ze.getName();
                File newFile = new File(outputFolder + File.separator + fileName);
                // Entries whose canonical path leaves outputFolder are skipped, e.g. "../a"
                // resolves above basePath.
                if (!newFile.getCanonicalPath().startsWith(basePath)) {
                    System.out.println("Skipped entry outside output folder: " + fileName);
                    ze = zis.getNextEntry();
                    continue;
                }
                System.out.println("File unzip : "+ newFile.getAbsoluteFile());
                if (ze.isDirectory()) {
                    newFile.mkdirs();
                    ze = zis.getNextEntry();
                    continue;
                }
                //create all non exists folders
                //else you will hit FileNotFoundException for compressed folder
                new File(newFile.getParent()).mkdirs();
                fos = new FileOutputStream(newFile);
                int len;
                // read returns -1 at the end of the current entry, so this loop copies exactly one
                // entry.
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.close();
                ze = zis.getNextEntry();
            }
            zis.closeEntry();
            zis.close();
            System.out.println("Unzip done");
        } catch(IOException ex){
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
    /**
     * Extracts the backup at row pos of a fresh Backup listing directly into the worlds directory.
     */
    boolean unzip(int pos){
        String appBaseDir = get_global_path();
        File currentMapsFolder = new File(appBaseDir+"/Backup");
        File[] MapsFolderContent = currentMapsFolder.listFiles();
            File maps_dir = new File(appBaseDir);
            String destination = maps_dir.toString();
            System.out.println("MAP FOLDER "+destination);
            String zip_file = MapsFolderContent[pos].toString();
            System.out.println("ZIP FOLDER "+zip_file);
            return unZipIt(zip_file, destination);
    }
}
