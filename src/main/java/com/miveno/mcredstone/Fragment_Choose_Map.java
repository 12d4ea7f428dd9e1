/*
 * Lists the game world folders in a fixed external-storage directory and lets the user pick one.
 * If that directory is missing or empty, it uses a directory the user chose earlier, which is
 * stored in preferences. main_search runs on every resume. It keeps only subfolders that hold
 * level.dat, reads each display name from levelname.txt, sorts the worlds newest first by
 * level.dat time and binds them to a ListView. A click stores the world's name and db path and
 * opens Fragment_Choose_Place. When nothing is found, a CustomDialog is shown. onActivityResult
 * stores a folder picked with FilePickerActivity as the custom path that later searches fall back
 * to.
 */
package com.miveno.mcredstone;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class Fragment_Choose_Map extends Fragment {
    /**
     * Request code that open_file_picker passes to startActivityForResult; onActivityResult acts
     * only when the code it receives equals this value.
     */
    int FILE_CODE = 1;
    View view;

    /**
     * The dialog last opened by send_error, kept in a field so that onPause can dismiss it.
     */
    CustomDialog cdd;

    /**
     * Returns the folder stored by save_path, or "0" if save_path has never run; main_search turns
     * either value into a File and lists it.
     */
    String get_path(){
        SharedPreferences prefs = getActivity().getSharedPreferences("custom_path", Context.MODE_PRIVATE);
        return prefs.getString("custom_path", "0");
    }

    private final String TAG = "Fragment_Choose_Map";

    /**
     * Rebuilds the world list from disk each time it runs: it finds a non-empty directory,
     * collects a MapItem for each world folder, sorts them and binds the list view with its click
     * handler.
     */
    void main_search() {
        final ArrayList<MapItem> all_maps = new ArrayList<>();
        int i;
        int count = 0;
        boolean exists = false;
        Log.i(TAG, "===Starting===");

        File filer = new File(Environment.getExternalStorageDirectory().toString() + "/games/com.mojang/minecraftWorlds");
        Log.i(TAG, "Try default dir: " + filer.toString());
        File[] list = filer.listFiles();

        // mList and names are created only when a directory lists entries; if both directories
        // fail, exists stays false and the try block below does nothing.
        if (list != null && list.length != 0) {
            mList = new ArrayList<>();
            names = new String[list.length];
            exists = true;
            Log.i(TAG, "Success default!");
        } else {
            Log.i(TAG, "Error default!");
            // Second attempt, using the user-chosen folder from the custom_path preference.
            filer = new File(get_path());
            Log.i(TAG, "Try custom dir: " + filer.toString());
            list = filer.listFiles();
            if (list != null && list.length != 0) {
                mList = new ArrayList<>();
                names = new String[list.length];
                exists = true;
                Log.i(TAG, "Success custom!");
            } else {
                // Neither directory listed anything, so the error dialog opens and the scan below
                // is skipped.
                send_error();
                Log.i(TAG, "Maps not found!");
            }
        }

        try {
            if (exists) {
                Log.i(TAG, "Folder not empty, searching maps");
                // An entry counts as a world only if it has a level.dat inside; plain files and
                // folders without one are skipped.
                for (i = 0; i < list.length; i = i + 1) {
                    File file = new File(list[i].toString() + "/level.dat");
                    if (file.exists()) {
                        count++;
                        File file_name = new File(list[i].toString() + "/levelname.txt");
                        StringBuilder text = new StringBuilder();
                        File actualFile = new File(list[i].toString() + "/level.dat");

                        // The modification time of level.dat gives both the sort key and the time
                        // shown in the row.
                        Date lastModDate = new Date(actualFile.lastModified());

                        String map_name;
                        // Lines of levelname.txt are joined with no separator between them; if the
                        // file is missing or cannot be read, the folder's own name is used
                        // instead.
                        try {
                            BufferedReader br = new BufferedReader(new FileReader(file_name));
                            String line;
                            while ((line = br.readLine()) != null) {
                                text.append(line);
                            }
                            br.close();
                            map_name = text.toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The greedy regex keeps only the text after the last slash, so
                            // "/storage/x/worlds/abcd" becomes "abcd".
                            map_name = list[i].toString().replaceFirst(".*/([^/]+)", "$1");
                        }

                        MapItem item = new MapItem(getActivity());
                        item.setTittle(map_name);
                        item.setDateTime(lastModDate);
                        item.setFile(list[i]);
                        Log.i(TAG, "Path: " + list[i]);
                        Log.i(TAG, "Tittle:" + map_name);
                        all_maps.add(item); // add all maps to array
                        // names is indexed by the position in the directory listing, not by count,
                        // so entries that are not worlds leave null slots.
                        names[i] = map_name;
                    }
                }
                // The directory listed entries but none held level.dat, which is treated the same
                // as finding no directory.
                if (count == 0) {
                    Log.i(TAG, "No maps in folder, showing error");
                    send_error();
                } else {
                    Log.i(TAG, "Maps found, show");
                    Log.i(TAG, "Saving global path: " + filer.toString());
                    // Stores whichever directory produced worlds, the default or the custom one,
                    // under global_path.
                    save_global_path(filer.toString());
                    // Comparing m2 to m1 reverses the natural date order, so the most recently
                    // played world comes first.
                    Collections.sort(all_maps, new Comparator<MapItem>() {
                        @Override
                        public int compare(MapItem m1, MapItem m2) {
                            return m2.getDateTime().compareTo(m1.getDateTime());
                        }
                    });
                    // Rows are added in sorted order, so a list position is also an index into
                    // all_maps; the click handler depends on this.
                    for (int ia = 0; ia < all_maps.size(); ia++) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put(TITLE, all_maps.get(ia).getTittle());
                        map.put(UPDATE, getString(R.string.last_game) + getString(R.string.last_game_a_pref) + all_maps.get(ia).getTime() + " " + getString(R.string.last_game_a));
                        mList.add(map);
                    }

                    // Binds the TITLE value to text1 and the UPDATE value to text2 in each item
                    // layout.
                    final SimpleAdapter adapter = new SimpleAdapter(getActivity(), mList, R.layout.fragment_choose_map_item, new String[]{TITLE, UPDATE}, new int[]{R.id.text1, R.id.text2});
                    ListView lv = (ListView) view.findViewById(R.id.frag_choose_lv);
                    lv.setAdapter(adapter);

                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                            save_n(all_maps.get(position).getTittle());
                            // The world folder path plus "/db/" is stored under the directory
                            // preference for later screens.
                            save(all_maps.get(position).getFile() + "/db/");
                            Log.i(TAG, "===Perform click===");
                            Log.i(TAG, "OnClick_save_n_(name): " + all_maps.get(position).getTittle());
                            Log.i(TAG, "OnClick_save_(directory): " + all_maps.get(position).getFile() + "/db/");
                            Bundle args = new Bundle();
                            Fragment fragment = new Fragment_Choose_Place();
                            fragment.setArguments(args);
                            // The transaction goes on the back stack, so Back returns here, and
                            // onResume then runs the search again.
                            getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right, R.anim.slide_in_left, R.anim.slide_in_right).replace(R.id.content_frame, fragment, "choose_place").addToBackStack(null).commit();
                        }
                    });
                }
            }
        } catch (Exception e){
            // Any exception during the scan is only printed, so the screen can stay blank without
            // showing a dialog.
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful result for FILE_CODE updates location.
        if (requestCode == FILE_CODE && resultCode == Activity.RESULT_OK) {
            // In multiple-selection mode, each picked URI overwrites location, so only the last
            // one is kept.
            if (intent.getBooleanExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // For JellyBean and above
                    ClipData clip = intent.getClipData();

                    if (clip != null) {
                        for (int i = 0; i < clip.getItemCount(); i++) {
                            Uri uri = clip.getItemAt(i).getUri();
                            location = uri;
                        }
                    }
                } else { // Below JellyBean
                    ArrayList<String> paths = intent.getStringArrayListExtra
                            (FilePickerActivity.EXTRA_PATHS);

                    if (paths != null) {
                        for (String path: paths) {
                            Uri uri = Uri.parse(path);
                            location = uri;
                        }
                    }
                }

            } else {
                Uri uri = intent.getData();
                location = uri;
            }
        }
        // location is a field, so this check also passes on later calls once any URI has been
        // stored.
        if (location != null) {
            Log.i(TAG, "Activity result: " + location.toString());
            // Converts the picked URI to a File and stores its absolute path as custom_path, the
            // fallback that get_path returns.
            save_path(Utils.getFileForUri(location).getAbsolutePath());
        }
    }

    Uri location;

    /**
     * Rows for the SimpleAdapter: each map holds a world name under TITLE and its last-played text
     * under UPDATE.
     */
    ArrayList<HashMap<String, Object>> mList;
    private static final String TITLE = "name";
    private static final String UPDATE = "description";
    String[] names;

    public Fragment_Choose_Map() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the hosting activity is Main_Activity, whose toolbar title is set for
        // this screen.
        view = inflater.inflate(R.layout.fragment_choose_map, container, false);
        ((Main_Activity) getActivity()).toolbar_tittle.setText(getActivity().getString(R.string.map_choose));
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Dismissing the dialog here stops it from outliving the fragment's visible state;
            // errors from dismissing are only printed.
            if (cdd != null) {
                cdd.dismiss();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Searching on each resume picks up world changes and a newly picked custom folder; with
        // no worlds, each resume opens a new error dialog.
        main_search();
    }

    /**
     * Opens the picker in folder-only mode with one selection, no folder creation, starting at the
     * root of external storage.
     */
    void open_file_picker() {
        Intent i = new Intent(getActivity(), FilePickerActivity.class);
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
        i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);
        i.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getAbsolutePath());
        startActivityForResult(i, FILE_CODE);
    }

    /**
     * Each save method writes a single string into a preferences file whose key has the same name
     * as the file; apply() writes in the background.
     */
    public void save(String dir) {
        SharedPreferences prefs = getActivity().getSharedPreferences("directory", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("directory", dir);
        editor.apply();
    }

    public void save_global_path(String dir) {
        SharedPreferences prefs = getActivity().getSharedPreferences("global_path", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("global_path", dir);
        editor.apply();
    }

    public void save_n(String name) {
        SharedPreferences prefs = getActivity().getSharedPreferences("name", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("name", name);
        editor.apply();
    }

    public void save_path(String dir) {
        SharedPreferences prefs = getActivity().getSharedPreferences("custom_path", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("custom_path", dir);
        editor.apply();
    }

    /**
     * The dialog receives the activity, the fragment manager and this fragment; it cannot be
     * cancelled, so it has to be closed through its own controls.
     */
    void send_error() {
        cdd = new CustomDialog(getActivity(), getActivity(), getFragmentManager(), this);
        cdd.setCancelable(false);
        cdd.show();
    }
}
