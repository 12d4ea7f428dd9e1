/*
 * Lets the user pick where a schematic structure is placed in a world and then builds it there.
 * onViewCreated starts map_task, which creates the shared Builder b1 in the background and loads
 * the player's coordinates into the height and X/Z fields. The plus/minus buttons, the checkbox
 * and the three rotation buttons then edit that height, the coordinates and rot_state. Tapping
 * start copies those values into b1 and runs build_task, which makes a backup, builds the
 * structure and opens the result page or shows an error dialog. The settings it needs come from
 * SharedPreferences files read by the small getter methods.
 */
package com.miveno.mcredstone;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.miveno.mcredstone.builder.Builder;
import com.miveno.mcredstone.builder.classes.EnumFacing;

/**
 * Fragment that holds all screen state in fields shared by its listeners, the repeat runnable and
 * both AsyncTasks; all of these run on the UI thread except the two doInBackground methods.
 */
public class Fragment_Choose_Place extends Fragment {
    /**
     * Created only in map_task.doInBackground, so every listener that reads b1 depends on that
     * task having finished first.
     */
    public Builder b1;
    View view;
    Button btnplus, btnminus;
    EditText npx, npz;
    TextView edtxt, warning;
    CheckBox cb1;
    Building building;
    /**
     * Height last read from the height field, or the player's Y once map_task finishes; the
     * checkbox listener compares it against max_height.
     */
    public int height_tmp;
    Integer mPack, mPosition;
    Backup_Support backup_support;
    public ProgressDialog pd;
    build_task build_task;
    String schematic;
    map_task map_task;
    int layout;
    /**
     * Set when build_task's background build throws or the Builder reports a failed build, and
     * cleared when a build starts; onPostExecute then shows the error dialog instead of the
     * result page.
     */
    boolean custom_error = false;
    private static final String TAG = "Fragment_Choose_Place";
    private Handler repeatUpdateHandler = new Handler();
    /**
     * While one of these flags is true, each RptUpdater run steps the height and reposts itself;
     * the touch listeners clear them on release.
     */
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;
    /**
     * Height of the structure in blocks, compared with the space left above the chosen height to
     * decide whether the warning shows.
     */
    int mHeight;
    /**
     * Rotation choice, one slot per button (labelled -90, 0 and 90 in their log lines); the click
     * handlers keep exactly one slot true, and it starts on the middle one.
     */
    public boolean rot_state[] = {false, true, false};
    /**
     * Delay in milliseconds between repeated steps during a long press, so holding a button moves
     * the height about 20 blocks a second.
     */
    int REP_DELAY = 50;
    /**
     * Highest height the buttons allow; map_task raises it to 256 when the Builder reports
     * newversion and sets 128 otherwise.
     */
    int max_height = 128;

    /*                    */
    /*       STARTING     */
    /*                    */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        layout = R.layout.fragment_choose_place;

        view = inflater.inflate(layout, container, false);
        warning = (TextView) view.findViewById(R.id.frag_place_tv_4);
        ((Main_Activity) getActivity()).toolbar_tittle.setText(getActivity().getString(R.string.place_choose));

        edtxt = (TextView) view.findViewById(R.id.height_txt);
        npx = (EditText) view.findViewById(R.id.et1);
        npz = (EditText) view.findViewById(R.id.et2);
        cb1 = (CheckBox) view.findViewById(R.id.switch1);
        npx.setEnabled(false);
        npz.setEnabled(false);
        cb1.setChecked(true);

        // Must run before the schematic name is built, because it sets mPack and mPosition, which
        // both fall back to 0 when no saved building can be read.
        get_last();
        // With pack 2 and position 5 this gives "plan_2_5.schematic", the name build_task passes
        // to build_house when the flag is not "1".
        schematic = "plan_" + mPack + "_" + mPosition + ".schematic";
        Log.i(TAG, "schematic_name: " + schematic);
        // With flag "1" the height starts at 1 and map_task later replaces it with the size read
        // from the schematic file; otherwise it comes from the saved Building's size array, if any.
        if (get_flag().equals("1")) {
            mHeight = 1;
        } else if (building != null) {
            mHeight = building.getSize()[2];
        }

        RelativeLayout rel_st = (RelativeLayout) view.findViewById(R.id.frag_build_start);
        RelativeLayout rel_mp = (RelativeLayout) view.findViewById(R.id.frag_build_map);
        btnplus = (Button) view.findViewById(R.id.plus);
        btnminus = (Button) view.findViewById(R.id.minus);

        backup_support = new Backup_Support();
        backup_support.init(getActivity());
        /*                         */
        /*         Start           */
        /*                         */

        rel_st.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A fresh task is made on every tap, since an AsyncTask can be executed only once.
                build_task = new build_task();
                height_tmp = Integer.parseInt(edtxt.getText().toString());
                // The height field's text is copied into the build coordinates, so an empty or
                // non-numeric field makes parseInt throw here.
                b1.player_coords.y = height_tmp;

                String x = npx.getText().toString();
                String z = npz.getText().toString();

                // An empty X or Z field keeps the coordinate map_task loaded for the player.
                if (!x.equals(""))
                    b1.player_coords.x = Integer.valueOf(x);

                if (!z.equals(""))
                    b1.player_coords.z = Integer.valueOf(z);

                // Turns the three rot_state slots into the Builder's facing value: slot 0 gives
                // DOWN, slot 2 gives UP and the middle slot gives NONE.
                if (rot_state[0]) {
                    b1.rotation_state = EnumFacing.DOWN;
                } else if (rot_state[2]) {
                    b1.rotation_state = EnumFacing.UP;
                } else {
                    b1.rotation_state = EnumFacing.NONE;
                }

                build_task.execute();

            }
        });

        /*                         */
        /*       Select Place      */
        /*                         */

        rel_mp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ("".equals("lite")) {
                    Bundle bundle = new Bundle();
                    Fragment froot = new Fragment_Pro();
                    froot.setArguments(bundle);

                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right, R.anim.slide_in_left, R.anim.slide_in_right)
                            .replace(R.id.content_frame, froot)
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                } else {

                    // Saves the current height field into height_tmp before the map screen
                    // replaces this fragment.
                    height_tmp = Integer.parseInt(edtxt.getText().toString());
                    Bundle bundle = new Bundle();
                    Fragment froot = new Fragment_Map();
                    froot.setArguments(bundle);

                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right, R.anim.slide_in_left, R.anim.slide_in_right)
                            .replace(R.id.content_frame, froot, "frag_map")
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                }
            }
        });

        /*
         * Height Checkbox
         */

        cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Checking the box resets the fields to the player's coordinates from b1 and locks
                // X and Z again; unchecking only unlocks them.
                if (cb1.isChecked()) {
                    if ("".equals("lite")) {
                        edtxt.setText("" + b1.player_coords.y);
                    } else {
                        edtxt.setText("" + b1.player_coords.y);
                        npx.setEnabled(false);
                        npx.setText("" + b1.player_coords.x, TextView.BufferType.EDITABLE);
                        npz.setEnabled(false);
                        npz.setText("" + b1.player_coords.z, TextView.BufferType.EDITABLE);
                    }
                    // Shows the warning when the structure would pass the top; with max_height
                    // 128, height_tmp 120 and mHeight 10, 128 - 120 = 8 < 10, so it becomes
                    // visible.
                    if (max_height - (height_tmp) < mHeight) {
                        warning.setVisibility(View.VISIBLE);
                    } else {
                        warning.setVisibility(View.INVISIBLE);
                    }


                } else {
                    if (!"".equals("lite")) {
                        npx.setEnabled(true);
                        npz.setEnabled(true);
                    }
                }
            }
        });


        /*    Base Buttons    */

        btnplus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Any manual step first unchecks the box, which fires the checkbox listener and
                // unlocks X and Z, so the second test below always passes.
                if (cb1.isChecked()) {
                    cb1.setChecked(false);
                }
                if (cb1.isChecked() == false) {
                    int tmp = Integer.parseInt(edtxt.getText().toString());
                    // Stops at max_height, so a field showing 128 stays at 128 when the limit is
                    // 128.
                    if (tmp < max_height) {
                        edtxt.setText("" + (tmp + 1));
                        Integer hi = Integer.parseInt(edtxt.getText().toString());
                        if (max_height - (hi) < mHeight) {
                            warning.setVisibility(View.VISIBLE);
                        } else {
                            warning.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });
        btnminus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (cb1.isChecked()) {
                    cb1.setChecked(false);
                }
                if (cb1.isChecked() == false) {
                    int tmp = Integer.parseInt(edtxt.getText().toString());
                    // Stops at 0; unlike plus, the warning is re-checked even when the value does
                    // not change.
                    if (tmp > 0) {
                        edtxt.setText("" + (tmp - 1));
                    }
                    Integer hi = Integer.parseInt(edtxt.getText().toString());
                    if (max_height - (hi) < mHeight) {
                        warning.setVisibility(View.VISIBLE);
                    } else {
                        warning.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        /* LONG CLICK */
        btnplus.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Starts the repeat loop only while the box is unchecked; returning false leaves
                // the event for the other handlers.
                if (cb1.isChecked() == false) {
                    mAutoIncrement = true;
                    repeatUpdateHandler.post(new RptUpdater());
                }
                return false;
            }
        });

        btnminus.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (cb1.isChecked() == false) {
                    mAutoDecrement = true;
                    repeatUpdateHandler.post(new RptUpdater());
                }
                return false;
            }
        });

        btnplus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Releasing or cancelling the touch clears the flag, which makes the next
                // RptUpdater run stop reposting.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (mAutoIncrement) {
                        mAutoIncrement = false;
                    }
                }

                // Runs on every touch event, including each move, so the warning follows the value
                // while a long press is changing it.
                Integer hi = Integer.parseInt(edtxt.getText().toString());
                if (max_height - (hi) < mHeight) {
                    warning.setVisibility(View.VISIBLE);
                } else {
                    warning.setVisibility(View.INVISIBLE);
                }

                return false;
            }
        });

        btnminus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    if (mAutoDecrement) {
                        mAutoDecrement = false;
                    }
                }

                Integer hi = Integer.parseInt(edtxt.getText().toString());
                if (max_height - (hi) < mHeight) {
                    warning.setVisibility(View.VISIBLE);
                } else {
                    warning.setVisibility(View.INVISIBLE);
                }

                return false;
            }
        });

        /* ROTATION BUTTONS */
        final ImageButton ib_0 = (ImageButton) view.findViewById(R.id.ib_0);
        // Sets each button's pressed or normal image from rot_state, so a recreated view shows the
        // rotation kept in the fragment's field.
        if (rot_state[0]) {
            ib_0.setBackgroundResource(R.drawable.navigation_rot_0_p);
        } else {
            ib_0.setBackgroundResource(R.drawable.navigation_rot_0_n);
        }
        final ImageButton ib_1 = (ImageButton) view.findViewById(R.id.ib_1);
        if (rot_state[1]) {
            ib_1.setBackgroundResource(R.drawable.navigation_rot_1_p);
        } else {
            ib_1.setBackgroundResource(R.drawable.navigation_rot_1_n);
        }
        final ImageButton ib_2 = (ImageButton) view.findViewById(R.id.ib_2);
        if (rot_state[2]) {
            ib_2.setBackgroundResource(R.drawable.navigation_rot_2_p);
        } else {
            ib_2.setBackgroundResource(R.drawable.navigation_rot_2_n);
        }


        ib_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("ROTATE: -90");
                // Pressing an already selected button does nothing; otherwise its slot is set and
                // the other two are cleared, so exactly one stays true.
                if (!rot_state[0]) {
                    rot_state[0] = !rot_state[0];
                    ib_0.setBackgroundResource(R.drawable.navigation_rot_0_p);
                    ib_1.setBackgroundResource(R.drawable.navigation_rot_1_n);
                    ib_2.setBackgroundResource(R.drawable.navigation_rot_2_n);

                    rot_state[1] = false;
                    rot_state[2] = false;
                }
            }
        });

        ib_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("ROTATE: 0");
                if (!rot_state[1]) {
                    rot_state[1] = !rot_state[1];
                    ib_0.setBackgroundResource(R.drawable.navigation_rot_0_n);
                    ib_1.setBackgroundResource(R.drawable.navigation_rot_1_p);
                    ib_2.setBackgroundResource(R.drawable.navigation_rot_2_n);

                    rot_state[0] = false;
                    rot_state[2] = false;
                }
            }
        });

        ib_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("ROTATE: 90");
                if (!rot_state[2]) {
                    rot_state[2] = !rot_state[2];
                    ib_0.setBackgroundResource(R.drawable.navigation_rot_0_n);
                    ib_1.setBackgroundResource(R.drawable.navigation_rot_1_n);
                    ib_2.setBackgroundResource(R.drawable.navigation_rot_2_p);

                    rot_state[0] = false;
                    rot_state[1] = false;
                }
            }
        });

        return view;
    }

    /**
     * Repeat step for long presses: each run steps once and posts a new instance after REP_DELAY,
     * and the loop ends on the first run that finds both flags false.
     */
    class RptUpdater implements Runnable {
        public void run() {
            if (mAutoIncrement) {
                increment();
                repeatUpdateHandler.postDelayed(new RptUpdater(), REP_DELAY);
            } else if (mAutoDecrement) {
                decrement();
                repeatUpdateHandler.postDelayed(new RptUpdater(), REP_DELAY);
            }
        }
    }

    /**
     * Adds one to the height field unless it is already at max_height; it does not update the
     * warning, which the touch listener does.
     */
    public void increment() {
        int tmp = Integer.parseInt(edtxt.getText().toString());
        if (tmp < max_height) {
            edtxt.setText("" + (tmp + 1));
        }
    }

    /**
     * Subtracts one from the height field unless it is already 0.
     */
    public void decrement() {
        int tmp = Integer.parseInt(edtxt.getText().toString());
        if (tmp > 0) {
            edtxt.setText("" + (tmp - 1));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts loading the world once the view exists, because the task's onPostExecute writes
        // into the views found in onCreateView.
        map_task = new map_task();
        map_task.execute();
    }


    /*                         */
    /*      AsyncTask_build    */
    /*                         */


    private class build_task extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // A backup of the world is made before every build attempt, including ones that then
            // fail.
            custom_error = false;
            backup_support.create_backup();
            try {
                // Flag "1" builds from the schematic path saved in preferences with false as the
                // last argument; otherwise it builds the bundled plan name with true.
                if (get_flag().equals("1")) {
                    b1.build_house(get_schematic(), b1.player_coords, false);
                } else {
                    b1.build_house(schematic, b1.player_coords, true);
                }
                custom_error = b1.player_in_mcpe_ex;
            } catch (Exception e) {
                System.out.println("ERROR");
                custom_error = true;
            }
            return null;
        }

        protected void onPostExecute(Void result) {
           // The dialog is dismissed only while the fragment is attached; the result page or error
           // dialog is chosen by custom_error.
           if(isAdded()){ pd.dismiss(); }
            if (!custom_error) {
                Bundle bundle = new Bundle();
                Fragment_Result_Page fsucc = new Fragment_Result_Page();
                fsucc.setArguments(bundle);

                getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right)
                        .replace(R.id.content_frame, fsucc, "result_frag")
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
                custom_error = false;

            } else send_error(get_error(), ".schematic error");
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is not cancelable, so back presses and outside touches cannot dismiss it
            // while the build runs.
            if(isAdded()){
                pd = new ProgressDialog(getActivity());
                pd.setIndeterminate(true);
                pd.setCancelable(false);
                pd.setCanceledOnTouchOutside(false);
                pd.setIndeterminateDrawable(getActivity().getResources().getDrawable(R.drawable.progress_drawable));
                pd.setTitle((getActivity().getString(R.string.build_wait)));
                pd.setMessage(getActivity().getString(R.string.plz_wait));
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // The progress maximum is 1024, although the dialog is indeterminate and neither
                // task publishes progress.
                pd.setMax(1024);
                pd.show();
            }
        }

        /**
         * Called only when publishProgress is used, which neither doInBackground does.
         */
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            pd.setProgress(values[0]);
        }
    }

    /*                         */
    /*      AsyncTask_map      */
    /*                         */

    private class map_task extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Builds the Builder from the saved world directory and checks the chunks off the UI
            // thread; b1 is public and read by every later handler.
            b1 = new Builder(get_directory(),getActivity());
            b1.check_chunks();
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(isAdded()) {
                pd.dismiss();
                // hi keeps the player's Y as loaded, and the warning below compares it with
                // max_height after that value has been updated.
                height_tmp = b1.player_coords.y;
                int hi = height_tmp;
                // Two player states in the Builder each end in an error dialog whose OK button
                // pops this screen; only otherwise are the fields filled.
                if (b1.player_in_mcpe_ex) {
                    send_error(getString(R.string.error_1_d), getString(R.string.error_1_t));
                } else if (b1.player_in_nether_ex) {
                    send_error(getString(R.string.error_2_d), getString(R.string.error_1_t));
                } else {
                    edtxt.setText("" + height_tmp);
                    // The height limit depends on the Builder's newversion flag: 256 when true,
                    // 128 otherwise.
                    if(b1.newversion){
                        max_height = 256;
                    } else {
                        max_height = 128;
                    }
                    npx.setText("" + b1.player_coords.x, TextView.BufferType.EDITABLE);
                    npz.setText("" + b1.player_coords.z, TextView.BufferType.EDITABLE);
                }
                // For an external schematic the structure height is taken from index 1 of
                // get_size, replacing the 1 set in onCreateView.
                if (get_flag().equals("1")) {
                    int[] size = b1.get_size(get_schematic());
                    mHeight = size[1];
                    System.out.println("BUILD_L: "+mHeight);
                }
                if (max_height - (hi) < mHeight) {
                    warning.setVisibility(View.VISIBLE);
                } else {
                    warning.setVisibility(View.INVISIBLE);
                }
            }

        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Same non-cancelable dialog as build_task, so the screen cannot be used until the
            // Builder exists.
            if(isAdded()){
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setIndeterminateDrawable(getActivity().getResources().getDrawable(R.drawable.progress_drawable));
            pd.setTitle(getActivity().getString(R.string.map_wait));
            pd.setMessage(getActivity().getString(R.string.plz_wait));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMax(1024);
            pd.show();
            }
        }

        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            pd.setProgress(values[0]);
        }
    }

    /**
     * Reads the Building saved as JSON; when the key is missing Gson gets an empty string and
     * returns null, so the getter call throws and pack and position fall back to 0.
     */
    private void get_last() {
        SharedPreferences pref = getActivity().getSharedPreferences("building_obj", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = pref.getString("building_obj", "");
        building = gson.fromJson(json, Building.class);
        try{
            mPack = building.getPack();
            mPosition = building.getPosition();
        }catch (Exception e){
            mPack = 0;
            mPosition = 0;
        }
        Log.i(TAG, "PACK: " + mPack + " POSITION: " + mPosition);
    }

    /**
     * Returns the saved world directory, or the literal default when none was stored.
     */
    String get_directory() {
        SharedPreferences pref = getActivity().getSharedPreferences("directory", Context.MODE_PRIVATE);
        Log.i(TAG, pref.getString("directory", "322"));
        return pref.getString("directory", "322");
    }

    /**
     * Path of the external schematic used when the flag is "1".
     */
    String get_schematic() {
        SharedPreferences pref = getActivity().getSharedPreferences("schematic_dir", Context.MODE_PRIVATE);
        return pref.getString("schematic_dir", "322");
    }

    /**
     * Error text stored under "error_code", shown as the dialog message when a build fails.
     */
    String get_error() {
        SharedPreferences pref = getActivity().getSharedPreferences("error_code", Context.MODE_PRIVATE);
        return pref.getString("error_code", "Builder_error: false");
    }

    /**
     * Selects the build mode: "1" means an external schematic file, and any other value, "0" by
     * default, means the bundled plan.
     */
    String get_flag() {
        SharedPreferences pref = getActivity().getSharedPreferences("flag", Context.MODE_PRIVATE);
        return pref.getString("flag", "0");
    }

    /**
     * Shows a dismissable dialog with the given message and title; OK pops the back stack and
     * leaves this screen.
     */
    void send_error(String msg, String tit) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setTitle(tit);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(
                "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Exceptions from popping the stack are only printed, so the dialog
                            // closes even if leaving the screen fails.
                            getFragmentManager().popBackStack();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
