/*
 * Builds a tabbed browser of buildings. loadArrays parses an asset JSON file into six pack lists
 * plus a seventh list of favourites, all kept in global_array. SamplePagerAdapter then shows each
 * list as a GridView page of a ViewPager linked to a SlidingTabLayout: page 0 shows the favourites
 * and page p from 1 to 6 shows pack p-1. A tap stores the chosen building in SharedPreferences and
 * swaps in Fragment_Pick_Building on the back stack. loadArrays runs in onCreateView, before
 * onViewCreated attaches the adapter, because every page reads global_array by index.
 */
package com.miveno.mcredstone;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import view.SlidingTabLayout;

public class Fragment_All_Buildings extends Fragment {

    private static final String TAG = "Fragment_All_Buildings";
    public Context mContext;
    public View mView, cView;
    public GridView gridview;
    /**
     * Indexes 0 to 5 hold the pack lists in pack order, and index 6 (packs) holds the favourites.
     * loadArrays clears and refills it, so each new view starts from freshly parsed data.
     */
    ArrayList<ArrayList<Building>> global_array = new ArrayList<ArrayList<Building>>();
    SlidingTabLayout mSlidingTabLayout;
    ViewPager mViewPager;
    /**
     * Number of pack_N arrays read from the JSON and also the index of the favourites list in
     * global_array; the adapter's page count of 7 equals packs + 1.
     */
    int packs = 6;
    /**
     * Grid position of the last tapped building. The next page instantiated scrolls to it with
     * setSelection and resets it to 0, so the restore happens once.
     */
    int index_scroll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_all_buildings, container, false);
        mContext = getActivity().getApplicationContext();

        ((Main_Activity) getActivity()).toolbar_tittle.setText(getActivity().getString(R.string.ab_buildings));
        // Fills global_array before onViewCreated builds the pager, since page creation reads the
        // lists by index.
        loadArrays();

        return mView;

    }

    @Override
    public void onResume() {
        // After the superclass call, collapses the activity's shadow view to zero height and hides
        // it each time this fragment resumes.
        super.onResume();
        ((Main_Activity) getActivity()).shadow_view.getLayoutParams().height = 0;
        ((Main_Activity) getActivity()).shadow_view.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns the stored favourites string, normalised to start with a comma so an entry stored as
     * pack-position followed by a comma can be found by searching for ',pack-position,'. A missing
     * key gives the default ','. An empty value becomes ',', and '0-3,2-5,' becomes ',0-3,2-5,'.
     */
    public String loadArray() {

        SharedPreferences sp_pack = getActivity().getSharedPreferences("fav_pack", Context.MODE_PRIVATE);
        String favourites = sp_pack.getString("fav_pack", ",");

        if (!favourites.equals(""))
            if (favourites.charAt(0) != ',')
                favourites = "," + favourites;

        // Reached with a true condition only when the value was empty, since the branch above
        // skips that case.
        if (favourites.equals(""))
            favourites = "," + favourites;

        return favourites;

    }

    public void loadArrays() {

        global_array.clear();
        try {

            JSONObject jsonObject = new JSONObject(loadJSONFromAssets());
            String favourite_buildings = loadArray();
            ArrayList<Building> favourite_array = new ArrayList<Building>();

            // Each pass parses one array, pack_0 to pack_5, into a list of Building objects.
            for (int i = 0; i < packs; i++) {
                ArrayList<Building> array = new ArrayList<Building>();
                JSONArray jsonArray = null;
                // A JSONException from a missing pack or a malformed field ends this pack early
                // but keeps the buildings already parsed. The list is still added below, so
                // global_array indexes keep matching pack numbers.
                try {
                    jsonArray = jsonObject.getJSONArray("pack_" + i);

                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject explrObject = jsonArray.getJSONObject(j);
                        // Pack number and index inside the JSON array are fixed here. They form
                        // the key used for favourites and stored by save(), even after sorting
                        // changes the list order.
                        Building tmp = new Building(i, j);
                        // The Russian name is used only when the locale string is exactly ru_RU
                        // and the entry is marked translatable; a plain ru locale falls back to
                        // name. Because of the short-circuit, translatable is read only on ru_RU.
                        boolean ts = Locale.getDefault().toString().equals("ru_RU") && explrObject.getBoolean("translatable");

                        String name = ts ? explrObject.getString("name_ru") : explrObject.getString("name");

                        tmp.setName(name);
                        tmp.setId(explrObject.getString("id"));
                        JSONArray size_arr = explrObject.getJSONArray("size");
                        // Holds up to three dimensions, and a shorter JSON array leaves the
                        // remaining slots null. A longer one throws
                        // ArrayIndexOutOfBoundsException, which the inner catch does not handle,
                        // so the outer catch ends the whole loading.
                        Integer[] size = new Integer[3];

                        for (int k = 0; k < size_arr.length(); k++) {
                            size[k] = size_arr.getInt(k);
                        }

                        tmp.setSize(size);
                        // With pack 2 and position 5 the key is ',2-5,', so the pattern
                        // '.*,2-5,.*' matches ',0-3,2-5,' but not ',12-5,' or ',2-50,', because
                        // both surrounding commas are required.
                        String building = "," + tmp.getPack() + "-" + tmp.getPosition() + ",";
                        tmp.setFavourite(favourite_buildings.matches(".*" + building + ".*"));
                        tmp.setPriority(explrObject.getInt("priority"));
                        array.add(tmp);

                        // Favourites are collected in pack order and in JSON order within each
                        // pack, and this list is never sorted afterwards.
                        if (tmp.getFavourite()) {
                            favourite_array.add(tmp);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                global_array.add(array);
                Log.i(TAG, "ADDED: " + i);

            }
            // Appended after the six packs so it lands at index packs.
            global_array.add(favourite_array);
            Log.i(TAG, "ADDED LAST, array size: " + global_array.size());

            // Only pack 0 is sorted, highest priority first, because o2 is compared to o1.
            // Collections.sort is stable, so equal priorities keep JSON order. Grid positions in
            // this pack therefore differ from each building's stored position.
            Collections.sort(global_array.get(0), new Comparator<Building>() {
                public int compare(Building o1, Building o2) {
                    return o2.getPriority().compareTo(o1.getPriority());
                }
            });

        } catch (Exception e) {
            // Any failure here, including JSON that cannot be parsed, leaves global_array holding
            // only the lists built so far.
            e.printStackTrace();
        }

    }

    /**
     * Reads the whole document.json asset as UTF-8 text, sizing the buffer from available() and
     * filling it with a single read. Returns null when opening or reading throws IOException.
     */
    public String loadJSONFromAssets() {

        String json = null;
        try {

            AssetManager am = getActivity().getAssets();
            InputStream is = am.open("document.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        return json;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mViewPager.setAdapter(new SamplePagerAdapter());
        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(mViewPager);
        // Opens on page 1, the first pack, rather than the favourites page at 0.
        mViewPager.setCurrentItem(1);

    }

    /**
     * Serves seven pages: page 0 shows global_array.get(packs) and page p shows global_array.get(p
     * - 1), so tab 3 shows pack 2. Each page is a freshly inflated grid with a
     * CustomAllPacksAdapter over that list.
     */
    class SamplePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 7;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so identity
            // comparison is enough.
            return object == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.pack_name_0);
                case 1:
                    return getString(R.string.pack_name_1);
                case 2:
                    return getString(R.string.pack_name_2);
                case 3:
                    return getString(R.string.pack_name_3);
                case 4:
                    return getString(R.string.pack_name_4);
                case 5:
                    return getString(R.string.pack_name_5);
                case 6:
                    return getString(R.string.pack_name_6);
            }

            // Positions outside 0 to 6 get no title.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // cView and gridview are fragment fields overwritten by every page the pager
            // instantiates. After setup they refer to the page created last, not necessarily the
            // visible one.
            cView = getActivity().getLayoutInflater().inflate(R.layout.fragment_all_buildings_item, container, false);
            container.addView(cView);
            gridview = (GridView) cView.findViewById(R.id.gridview);

            switch (position) {
                case 0:
                    try {
                        gridview.setAdapter(new CustomAllPacksAdapter(getActivity(), global_array.get(packs)));
                        gridview.setOnItemClickListener(gridviewOnItemClickListener);
                        // Restores the scroll position saved by the last tap, then clears it.
                        gridview.setSelection(index_scroll);
                        index_scroll = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Logs each favourite as pack=position.
                    for (int current = 0; current < global_array.get(packs).size(); current++) {
                        Log.i(TAG, "Fav array: pos: " + current + " value: " + global_array.get(packs).get(current).getPack() + "=" + global_array.get(packs).get(current).getPosition());
                    }
                    return cView;
                case 1:
                    try {
                        // When the activity's fav_checked flag is set, this page's favourite flags
                        // are recomputed from preferences before the adapter is built. Clearing
                        // the flag means only the first pack page built afterwards refreshes; the
                        // favourites page never checks it.
                        if (((Main_Activity) getActivity()).fav_checked) {
                            refresh_fav(0);
                            ((Main_Activity) getActivity()).fav_checked = false;
                        }
                        gridview.setAdapter(new CustomAllPacksAdapter(getActivity(), global_array.get(0)));
                        gridview.setOnItemClickListener(gridviewOnItemClickListener);
                        gridview.setSelection(index_scroll);
                        index_scroll = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return cView;
                case 2:
                    try {
                        if (((Main_Activity) getActivity()).fav_checked) {
                            refresh_fav(1);
                            ((Main_Activity) getActivity()).fav_checked = false;
                        }
                        gridview.setAdapter(new CustomAllPacksAdapter(getActivity(), global_array.get(1)));
                        gridview.setOnItemClickListener(gridviewOnItemClickListener);
                        gridview.setSelection(index_scroll);
                        index_scroll = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return cView;
                case 3:
                    try {
                        if (((Main_Activity) getActivity()).fav_checked) {
                            refresh_fav(2);
                            ((Main_Activity) getActivity()).fav_checked = false;
                        }
                        gridview.setAdapter(new CustomAllPacksAdapter(getActivity(), global_array.get(2)));
                        gridview.setOnItemClickListener(gridviewOnItemClickListener);
                        gridview.setSelection(index_scroll);
                        index_scroll = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return cView;
                case 4:
                    try {
                        if (((Main_Activity) getActivity()).fav_checked) {
                            refresh_fav(3);
                            ((Main_Activity) getActivity()).fav_checked = false;
                        }
                        gridview.setAdapter(new CustomAllPacksAdapter(getActivity(), global_array.get(3)));
                        gridview.setOnItemClickListener(gridviewOnItemClickListener);
                        gridview.setSelection(index_scroll);
                        index_scroll = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return cView;
                case 5:
                    try {
                        if (((Main_Activity) getActivity()).fav_checked) {
                            refresh_fav(4);
                            ((Main_Activity) getActivity()).fav_checked = false;
                        }
                        gridview.setAdapter(new CustomAllPacksAdapter(getActivity(), global_array.get(4)));
                        gridview.setOnItemClickListener(gridviewOnItemClickListener);
                        gridview.setSelection(index_scroll);
                        index_scroll = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return cView;
                case 6:
                    try {
                        if (((Main_Activity) getActivity()).fav_checked) {
                            refresh_fav(5);
                            ((Main_Activity) getActivity()).fav_checked = false;
                        }
                        gridview.setAdapter(new CustomAllPacksAdapter(getActivity(), global_array.get(5)));
                        gridview.setOnItemClickListener(gridviewOnItemClickListener);
                        gridview.setSelection(index_scroll);
                        index_scroll = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return cView;
            }

            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private AdapterView.OnItemClickListener gridviewOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            // Stored so the grid can scroll back to this item when a page is rebuilt after
            // returning.
            index_scroll = position;

            Log.i(TAG, "PICKED_TAB: " + mViewPager.getCurrentItem());
            Log.i(TAG, "PICKED_POS: " + position);

            // The current tab selects the list with the same mapping as the adapter, and position
            // indexes that list. In sorted pack 0 it is therefore a grid position, not the
            // building's stored position.
            if (mViewPager.getCurrentItem() == 0) //вкладка избранного
            {
                // Writes the building as JSON, then its pack and position separately, before
                // opening the next screen.
                saveBuilding(global_array.get(packs).get(position));
                save(global_array.get(packs).get(position));
            } else {
                saveBuilding(global_array.get(mViewPager.getCurrentItem() - 1).get(position));
                save(global_array.get(mViewPager.getCurrentItem() - 1).get(position));

                Log.i(TAG, "PICKED_PACK: " + global_array.get(mViewPager.getCurrentItem() - 1).get(position).getPack());
                Log.i(TAG, "PICKED_POSITION: " + global_array.get(mViewPager.getCurrentItem() - 1).get(position).getPosition());
            }

            try {
                // The arguments bundle is empty, so the chosen building travels only through the
                // preferences written above. addToBackStack lets Back return to this fragment,
                // which then rebuilds its view and reloads the data.
                Fragment fragment = new Fragment_Pick_Building();
                Bundle b = new Bundle();
                fragment.setArguments(b);
                getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right, R.anim.slide_in_left, R.anim.slide_in_right).replace(R.id.content_frame, fragment).addToBackStack(null).commit();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Re-reads the favourites string and resets the favourite flag of every building in one pack
     * list, using the same ',pack-position,' match as loadArrays. The favourites list at index
     * packs is not rebuilt, so it keeps the buildings collected during loading.
     */
    void refresh_fav(int pack) {

        String favourite_buildings = loadArray();

        Log.i(TAG, "refresh_fav: " + favourite_buildings);

        try {

            for (int i = 0; i < global_array.get(pack).size(); i++) {
                Building tmp = global_array.get(pack).get(i);
                String building = "," + tmp.getPack() + "-" + tmp.getPosition() + ",";

                Log.i(TAG, "New fav: " + building);
                tmp.setFavourite(favourite_buildings.matches(".*" + building + ".*"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores pack and position as strings in two separate preference files, last_pack and
     * last_position, each under a key of the same name. apply writes them asynchronously.
     */
    public void save(Building building) {  //сохранить номер пака и позицию блока

        SharedPreferences sp_pack = getActivity().getSharedPreferences("last_pack", Context.MODE_PRIVATE);
        SharedPreferences sp_position = getActivity().getSharedPreferences("last_position", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed_pack = sp_pack.edit();
        SharedPreferences.Editor ed_position = sp_position.edit();

        ed_pack.putString("last_pack", String.valueOf(building.getPack()));
        ed_pack.apply();

        ed_position.putString("last_position", String.valueOf(building.getPosition()));
        ed_position.apply();
    }

    /**
     * Serialises the whole Building with Gson and stores the JSON under building_obj, replacing
     * any earlier choice.
     */
    public void saveBuilding(Building building) {  //сохранить выбраный блок в виде json
        SharedPreferences sp = getActivity().getSharedPreferences("building_obj", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();

        Gson gson = new Gson();
        String json = gson.toJson(building);

        ed.putString("building_obj", json);
        ed.apply();

    }

}
