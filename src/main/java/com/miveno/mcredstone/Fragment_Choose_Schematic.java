/*
 * Lists the .schematic files in a fixed Schematic folder on external storage, creating that folder
 * if it does not exist, and lets the user pick one. start_search counts the matching files and
 * then builds one row per file, showing its name without the extension and a formatted
 * modification time. A label shows either an empty-folder message or a prompt to choose. A click
 * stores the file's full path under schematic_dir, sets flag to "1" and opens Fragment_Choose_Map.
 */
package com.miveno.mcredstone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Fragment_Choose_Schematic extends Fragment {
    View view;
    ArrayList<HashMap<String, Object>> mList;
    private static final String TITLE = "name";
    private static final String UPDATE = "description";
    String[] names;
    TextView tv1;
    /**
     * error and directory are plain fields; directory holds the path of the last clicked file.
     */
    Boolean error = false;
    String directory;

    public Fragment_Choose_Schematic() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_choose_schematic, container, false);
        ((Main_Activity) getActivity()).toolbar_tittle.setText(getActivity().getString(R.string.pro_function_4));

        tv1 = (TextView) view.findViewById(R.id.schematic_tv);

        // onResume calls start_search as well, so on first display the list is built twice, and
        // each run replaces mList and the adapter.
        start_search();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        start_search();
        super.onResume();
    }

    public void save(String dir) {
        SharedPreferences prefs = getActivity().getSharedPreferences("schematic_dir", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("schematic_dir", dir);
        editor.apply();
    }

    /**
     * Fragment_Pick_Building writes "0" to the same key, so the value tells the two routes into
     * Fragment_Choose_Map apart.
     */
    public void save_flag (String click){
        SharedPreferences prefs = getActivity().getSharedPreferences("flag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("flag", click);
        editor.apply();
    }

    /**
     * Uses two passes over the listing: the first counts matching files to size files_tittles, and
     * the second fills that array and the adapter rows at the same index y.
     */
    void start_search() {
        File schematic_dir = new File(Environment.getExternalStorageDirectory().toString() + "/games/com.mojang/Schematic/");
        boolean exists = false;
        if (!schematic_dir.exists()) {
            // Nothing is listed if the folder cannot be created, because exists stays false.
            exists = schematic_dir.mkdirs();
        } else {
            exists = true;
        }
        if (exists){
            File[] files = new File(Environment.getExternalStorageDirectory().toString() + "/games/com.mojang/Schematic").listFiles();
            // listFiles returns null when the folder cannot be read, and that case gets the same
            // empty message as an empty folder.
            if (files == null || files.length == 0) {
                tv1.setText(getString(R.string.pro_function_3));
            } else {
                tv1.setText(getString(R.string.pro_function_2));
                String[] file_paths = new String[files.length];
                int y = 0;
                for (int x = 0; x < files.length; x = x + 1) {
                    file_paths[x] = files[x].toString();
                    String[] temp = file_paths[x].split("/");
                    String[] temp2 = temp[temp.length - 1].split("\\.");
                    // The match is exact and case-sensitive on the last dot-separated part of the
                    // file name: "house.schematic" matches, "house.SCHEMATIC" and "house.txt" do
                    // not.
                    if (temp2[temp2.length - 1].equals("schematic")) {
                        y++;
                    }
                }
                final String[] files_tittles = new String[y];
                y = 0;
                mList = new ArrayList<>();
                names = new String[files.length];

                for (int i = 0; i < files.length; i = i + 1) {
                    file_paths[i] = files[i].toString();
                    String[] temp = file_paths[i].split("/");
                    String[] temp2 = temp[temp.length - 1].split("\\.");
                    if (temp2[temp2.length - 1].equals("schematic")) {
                        // Removes only the final extension, so "my.house.schematic" becomes
                        // "my.house".
                        files_tittles[y] = temp[temp.length - 1].substring(0, temp[temp.length - 1].lastIndexOf('.')); //Gets name
                        System.out.println("Final List Of Names: " + files_tittles[y]); //Output name

                        File file = new File(Environment.getExternalStorageDirectory().toString() + "/games/com.mojang/Schematic/" + files_tittles[y] + ".schematic");
                        Date lastModDate = new Date(file.lastModified());

                        // The pattern is day/month/two-digit year followed by 24-hour time with
                        // seconds.
                        String mdate = new SimpleDateFormat("dd/MM/yy HH:mm:ss").format(lastModDate);

                        HashMap<String, Object> map = new HashMap<>();
                        map.put(TITLE, files_tittles[y]);
                        map.put(UPDATE, getString(R.string.last_backup) + " " + mdate);
                        mList.add(map);
                        y++;
                    }
                }
                // The folder has files but none are schematics; the list is still bound, with no
                // rows.
                if (y == 0) {
                    tv1.setText(getString(R.string.pro_function_3));
                }

                    SimpleAdapter adapter = new SimpleAdapter(getActivity(), mList, R.layout.fragment_choose_map_item,
                            new String[]{TITLE, UPDATE},
                            new int[]{R.id.text1, R.id.text2});

                ListView lv = (ListView) view.findViewById(R.id.frag_schematic_lv);
                lv.setAdapter(adapter);

                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        // files_tittles and mList are filled at the same index, so the clicked
                        // position rebuilds the path of that row's file.
                        directory = Environment.getExternalStorageDirectory().toString() + "/games/com.mojang/Schematic/" + files_tittles[position] + ".schematic";
                        save(directory);
                        save_flag("1");
                        System.out.println("SAVED DIR: " + directory);
                        Bundle args = new Bundle();
                        Fragment fragment = new Fragment_Choose_Map();
                        fragment.setArguments(args);
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right, R.anim.slide_in_left, R.anim.slide_in_right)
                                .replace(R.id.content_frame, fragment)
                                .addToBackStack(null)
                                .commit();
                    }
                });
            }
        }
    }
}
