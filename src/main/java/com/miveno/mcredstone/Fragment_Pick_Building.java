/*
 * Shows details for the building stored as JSON under building_obj: its drawable image, its name
 * and a description resource chosen by pack and position. It also sizes a square Draw2D view to
 * one third of the screen width and places it according to orientation. A favorite button adds or
 * removes the entry "pack-position," in a comma-delimited fav_pack preference string. The main
 * button checks storage permission on Android M and above. It then shows a paid-version dialog for
 * packs 3, 6 and 7 in the lite flavor; otherwise it sets flag to "0" and opens
 * Fragment_Choose_Map.
 */
package com.miveno.mcredstone;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ivbaranov.mfb.MaterialFavoriteButton;
import com.google.gson.Gson;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class Fragment_Pick_Building extends Fragment {
    /**
     * fragment holds whichever screen is opened next, and it and the single empty args Bundle are
     * shared by the button and the dialog handlers.
     */
    Fragment fragment = null;
    Building building;
    private static final String TAG = "Fragment_Pick_Building";
    Bundle args = new Bundle();
    public View mView;

    /**
     * Rebuilds the Building that was last written under building_obj; onCreateView needs it before
     * set_content and the favorite key can use it.
     */
    private Building get_last() {
        SharedPreferences prefs = getActivity().getSharedPreferences("building_obj", Context.MODE_PRIVATE);
        String json = prefs.getString("building_obj", "");
        Gson gson = new Gson();
        return gson.fromJson(json, Building.class);
    }

    /**
     * Looks up the image as a drawable by its name and loads it with Picasso in offline mode. The
     * description resource is named "description_<pack>_<position>", so pack 2 at position 5 reads
     * description_2_5.
     */
    private void set_content() {
        ImageView iv_last = (ImageView) mView.findViewById(R.id.frag_pick_iv);
        TextView tv_last = (TextView) mView.findViewById(R.id.frag_pick_tv);
        Picasso.with(getActivity()).load(getActivity().getResources().getIdentifier(building.getImage(), "drawable", getActivity().getPackageName())).networkPolicy(NetworkPolicy.OFFLINE).into(iv_last);
        tv_last.setText(building.getName());
        TextView description_txt = (TextView) mView.findViewById(R.id.description_txt);
        int text_to_find = getActivity().getResources().getIdentifier("description_" + building.getPack() + "_" + building.getPosition(), "string", getActivity().getPackageName());
        description_txt.setText(getActivity().getString(text_to_find));
        Log.i(TAG, "Text: " + building.getName());
        Log.i(TAG, "Image: " + building.getImage());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_pick_building, container, false);
        ((Main_Activity) getActivity()).toolbar_tittle.setText(getActivity().getString(R.string.build_detail));
        building = get_last();

        set_content();

        RelativeLayout lay = (RelativeLayout) mView.findViewById(R.id.relative);
        Draw2D size_view = new Draw2D(getActivity());
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // Integer third of the screen width, used for both sides of a square: a width of 1080
        // gives 360 by 360.
        int partWidth = width * 1 / 3;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(partWidth, partWidth);
        params.addRule(RelativeLayout.BELOW, R.id.about_building);
        // In landscape the square sits to the right of relativeLayout, aligned to its top, with
        // margins only on the right and bottom; in portrait it gets equal margins on every side.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { // Landscape orientation
            params.addRule(RelativeLayout.RIGHT_OF, R.id.relativeLayout);
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.relativeLayout);
            params.setMargins(0, 0, (int) getResources().getDimension(R.dimen.pick_bg_margin), (int) getResources().getDimension(R.dimen.pick_bg_margin));
        } else {
            params.setMargins((int) getResources().getDimension(R.dimen.pick_bg_margin),
                    (int) getResources().getDimension(R.dimen.pick_bg_margin),
                    (int) getResources().getDimension(R.dimen.pick_bg_margin),
                    (int) getResources().getDimension(R.dimen.pick_bg_margin));
        }
        lay.setLayoutParams(params);
        lay.addView(size_view);

        RelativeLayout btn1 = (RelativeLayout) mView.findViewById(R.id.frag_pick_btn_1);
        // Favorite key with a trailing comma: pack 3 at position 12 gives "3-12,".
        NewFav = building.getPack() + "-" + building.getPosition() + ",";
        // loadArray defaults to ",", so the stored string always starts with a comma and every
        // entry ends with one, as in ",3-12,5-1,".
        saved = loadArray();
        Log.i(TAG, "Fav_array_first_load: " + saved);
        // The regex requires a comma before the key, so ",13-12," does not match the key "3-12,".
        match = saved.matches(".*," + NewFav + ".*");
        MaterialFavoriteButton favoriteButton = (MaterialFavoriteButton) mView.findViewById(R.id.add_fav_btn);
        if (match) {
            favoriteButton.setFavorite(true, false);
        } else {
            favoriteButton.setFavorite(false);
        }

        favoriteButton.setOnFavoriteChangeListener(
                new MaterialFavoriteButton.OnFavoriteChangeListener() {
                    @Override
                    public void onFavoriteChanged(MaterialFavoriteButton buttonView, boolean favorite) {

                        // The toggle follows the match field, not the favorite argument. Removal
                        // turns ",5-1,3-12,7-2," into ",5-1,7-2,", and adding turns ",5-1," into
                        // ",5-1,3-12,".
                        if (match) {
                            String newText = saved.replace("," + NewFav, ",");
                            saveArray(newText);
                            match = !match;
                            System.out.println("Removed Item " + newText);
                        } else {

                            String newText = saved + NewFav;
                            saveArray(newText);
                            match = !match;
                            System.out.println("Added Item " + newText);
                        }
                        // Reloading saved makes the next toggle work on the string that was just
                        // stored.
                        saved = loadArray();
                        ((Main_Activity) getActivity()).fav_checked = true;
                    }
                });

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int version = android.os.Build.VERSION.SDK_INT;
                System.out.println("SDK_VERSION " + version);
                boolean granted = true;
                // On versions below M, granted stays true and no runtime request is made.
                if (version >= Build.VERSION_CODES.M) {
                    granted = ((Main_Activity) getActivity()).requestStoragePermission();
                }
                if (granted) {
                    // pro_lite ends up true only in the lite flavor for packs 3, 6 or 7; the
                    // non-short-circuit & gives the same result here as &&.
                    boolean pro_lite = BuildConfig.FLAVOR.equals("lite");
                    if ((building.getPack() == 3) & pro_lite) {
                        pro_lite = true;
                    } else if ((building.getPack() == 6) & pro_lite) {
                        pro_lite = true;
                    } else if ((building.getPack() == 7) & pro_lite) {
                        pro_lite = true;
                    } else {
                        pro_lite = false;
                    }
                    if (pro_lite) {
                        send_error(getString(R.string.about_pro_message), getString(R.string.about_pro_tittle));
                    } else {
                        // "0" marks this route into Fragment_Choose_Map, where
                        // Fragment_Choose_Schematic writes "1".
                        save_flag("0");
                        fragment = new Fragment_Choose_Map();
                        fragment.setArguments(args);
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right, R.anim.slide_in_left, R.anim.slide_in_right)
                                .replace(R.id.content_frame, fragment, "voed")
                                .addToBackStack(null)
                                .commit();
                    }
                }
            }
        });
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        System.out.println("CREATED_PICK_BUILDING");
        super.onViewCreated(view, savedInstanceState);
    }

    String saved;
    public String NewFav;
    public boolean match;

    /**
     * Returns the comma-delimited favorites string, or "," if none has been saved.
     */
    public String loadArray() {
        SharedPreferences prefs = getActivity().getSharedPreferences("fav_pack", Context.MODE_PRIVATE);
        return prefs.getString("fav_pack", ",");
    }

    /**
     * Stores the whole string in place of the old one and returns it unchanged.
     */
    public String saveArray(String fav_pack) {
        SharedPreferences prefs = getActivity().getSharedPreferences("fav_pack", Context.MODE_PRIVATE);
        prefs.edit().putString("fav_pack", fav_pack).apply();
        return fav_pack;
    }

    public void save_flag(String click) {
        SharedPreferences prefs = getActivity().getSharedPreferences("flag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("flag", click);
        editor.apply();
    }

    /**
     * The Ok button pops the back stack and leaves this screen; the negative button opens
     * Fragment_Pro with the shared args.
     */
    void send_error(final String text, final String caps) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(text);
        alertDialogBuilder.setTitle(caps);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getFragmentManager().popBackStack();
                    }
                });
        alertDialogBuilder.setNegativeButton(getString(R.string.about_pro_0),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        fragment = new Fragment_Pro();
                        fragment.setArguments(args);
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right, R.anim.slide_in_left, R.anim.slide_in_right)
                                .replace(R.id.content_frame, fragment)
                                .addToBackStack(null)
                                .commit();
                    }
                });
        AlertDialog alert11 = alertDialogBuilder.create();
        alert11.show();
    }
}
