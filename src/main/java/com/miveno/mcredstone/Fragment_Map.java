/*
 * Lets the user pick where a building or schematic goes on a 112 by 112 cell top-down minimap,
 * then runs the build in the background. When the view is created, map_task loads chunks through
 * Builder off the UI thread. Its onPostExecute then turns builder.minimap() into colors, finds the
 * player's cell, takes height and rotation from the "choose_place" fragment when it can, sets the
 * footprint size and starts the surface view's draw loop. Touches on MySurfaceView stop that loop,
 * redraw the grid with a translucent red footprint and store its top-left cell in save_xx/save_yy.
 * The rotate popup edits height and a one-of-three rotation, and the build button shifts
 * builder.player_coords by the offset between player cell and chosen cell before build_task backs
 * up, builds and opens either the result page or an error dialog.
 */
package com.miveno.mcredstone;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.miveno.mcredstone.builder.Builder;
import com.miveno.mcredstone.builder.classes.EnumFacing;

public class Fragment_Map extends Fragment {
    MySurfaceView mySurfaceView;
    RelativeLayout relativeLayout;
    ProgressDialog pd;
    RelativeLayout build;
    RelativeLayout btnrotate;
    Backup_Support backup_support;
    Builder builder;

    String TAG = "DRAW_LOG";

    boolean rotate_state;

    Boolean custom_error = false;

    Building building;
    String schematic;
    /**
     * Taken from the saved Building and used to form the built-in schematic name
     * "plan_<pack>_<position>.schematic".
     */
    int mPack, mPosition;
    /**
     * Footprint rectangle in pixels; the UI-thread touch handler and the draw thread both replace
     * it.
     */
    Rect shadow_rect;
    Button btnplus, btnminus;

    /**
     * Top-left grid cell of the chosen footprint; map_task sets it to the player's cell and every
     * DOWN or MOVE touch rewrites it.
     */
    int save_xx = 0;
    int save_yy = 0;
    /**
     * Pixel side of one grid cell, recomputed from the screen width in onCreateView.
     */
    int rect_size = 8;
    /**
     * Player's own grid cell, set once in map_task and compared with save_xx/save_yy when
     * building.
     */
    int player_xx, player_yy;
    /**
     * Footprint in cells as drawn; rotate() swaps these relative to tmpB_w/tmpB_h.
     */
    int build_w, build_h;
    /**
     * Unrotated footprint size, kept so repeated rotate() calls always swap from the same base.
     */
    int tmpB_h, tmpB_w;
    /**
     * Vertical size of the structure, compared with the headroom max_height - height_tmp to show
     * the warning.
     */
    int mHeight;
    /**
     * Target y level for the build; the popup edits it and the build click copies it into
     * player_coords.y.
     */
    int height_tmp;
    /**
     * Cell where the background draw loop paints the footprint before any touch, anchored at its
     * top-left corner.
     */
    int block_y;
    int block_x;

    /**
     * Height limit for the popup counter and the warning, set to 256 or 128 from
     * builder.newversion in map_task.
     */
    int max_height = 128;

    /**
     * One-hot rotation choice: index 0 maps to EnumFacing.DOWN, 1 to NONE and 2 to UP in the save
     * and build handlers.
     */
    boolean[] rot_state = new boolean[3];

    /**
     * 112*112 colors in row-major order, filled by Map_Generator from the minimap bytes; draw_all
     * reads it by running index.
     */
    int[] colors;
    build_task build_task;
    map_task map_task;

    /**
     * Each getter returns the stored string, or the literal fallback when the key is absent.
     */
    String get_directory() {
        SharedPreferences prefs =
                getActivity().getSharedPreferences("directory", Context.MODE_PRIVATE);
        return prefs.getString("directory", "322");
    }
    String get_schematic() {
        SharedPreferences prefs =
                getActivity().getSharedPreferences("schematic_dir", Context.MODE_PRIVATE);
        return prefs.getString("schematic_dir", "322");
    }
    /**
     * A value of "1" switches to a custom schematic from get_schematic(), sized by
     * builder.get_size; any other value uses the built-in plan from get_last().
     */
    String get_flag() {
        SharedPreferences prefs =
                getActivity().getSharedPreferences("flag", Context.MODE_PRIVATE);
        return prefs.getString("flag", "0");
    }
    String get_error() {
        SharedPreferences prefs =
                getActivity().getSharedPreferences("error_code", Context.MODE_PRIVATE);
        return prefs.getString("error_code", "Builder_error: false");
    }

    /**
     * Needs a Building to have been stored as JSON under this key; Gson returns null for the empty
     * fallback, so getPack would then throw.
     */
    private void get_last() {
        SharedPreferences preferences = null;
        preferences = getActivity().getSharedPreferences(
                "building_obj", Context.MODE_PRIVATE);
        String temp_building = preferences.getString("building_obj", "");
        Gson gson = new Gson();
        building = gson.fromJson(temp_building, Building.class);
        mPack = building.getPack();
        mPosition = building.getPosition();
    }

    TextView edtxt;
    TextView warning;

    /**
     * Works only once the popup has set edtxt; it never goes below 0, and RptUpdater calls it
     * repeatedly during a long press on minus.
     */
    public void decrement() // our method to decrement quantity value
    {
        int q = Integer.parseInt(edtxt.getText().toString());

        if (q > 0 )
        {
            q--;
            edtxt.setText("" + q);
        }

    }
    /**
     * Caps the value at max_height, so at 128 with max_height 128 the text stays unchanged.
     */
    public void increment() // our method to increment quantity value
    {
        int q = Integer.parseInt(edtxt.getText().toString());


        if (q < max_height )
        {
            q++;
            edtxt.setText("" + q);
        }

    }

    /**
     * Created on the thread that builds the fragment, so repeat steps run on the UI thread and may
     * touch edtxt.
     */
    private Handler repeatUpdateHandler = new Handler();

    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;
    /**
     * Delay in milliseconds between auto-repeat steps, about 20 steps per second while a button is
     * held.
     */
    int REP_DELAY = 50;


    /**
     * Each run performs one step and posts a fresh instance; the chain ends at the first run after
     * the touch listeners clear both flags.
     */
    class RptUpdater implements Runnable {
        public void run() {
            if (mAutoIncrement) {

                increment();
                repeatUpdateHandler.postDelayed( new RptUpdater(), REP_DELAY );
            } else if (mAutoDecrement) {
                decrement();
                repeatUpdateHandler.postDelayed( new RptUpdater(), REP_DELAY );
            }
        }
    }

    /**
     * true swaps the stored base size: with tmpB_w 5 and tmpB_h 3 it gives build_w 3 and build_h
     * 5. Both -90 and 90 pass true, so only builder.rotation_state tells them apart.
     */
    public void rotate(boolean state) {
        if(!state) {
            build_h = tmpB_h;
            build_w = tmpB_w;
            rotate_state = false;
        } else {
            build_h = tmpB_w;
            build_w = tmpB_h;
            rotate_state = true;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((Main_Activity) getActivity()).toolbar_tittle.setText(getActivity().getString(R.string.place_choose));
        final View root = inflater.inflate(R.layout.fragment_map, container, false);
        View v = root.findViewById(R.id.root);
        mySurfaceView = new MySurfaceView(getActivity());

        relativeLayout = (RelativeLayout) v.findViewById(R.id.main_draw);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point display_size = new Point();
        display.getSize(display_size);
        int width = display_size.x;

        // With a 1080 px wide display: temp_offset 54, rect_size (1080-54)/112 = 9, and the map
        // becomes 9*112 = 1008 px square, an exact multiple of the cell size.
        int temp_offset = (width/20);
        rect_size = (width - temp_offset)/112;
        width = rect_size*112;

        Log.i(TAG, "===BLOCK_SIZE===" + rect_size);
        Log.i(TAG, "===Width===" + width);

        relativeLayout = (RelativeLayout) v.findViewById(R.id.main_draw);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, width);

        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // Half the leftover width becomes the top margin, 27 px in the 1080 example.
        lp.setMargins(0, temp_offset/2,0,0);

        relativeLayout.setLayoutParams(lp);
        relativeLayout.addView(mySurfaceView);

        Log.i(TAG, "===Layo Width===" + relativeLayout.getWidth());

        warning = (TextView) root.findViewById(R.id.frag_place_tv_4);

        build = (RelativeLayout) root.findViewById(R.id.button_build);
        btnrotate = (RelativeLayout) root.findViewById(R.id.button_rotate);

        backup_support = new Backup_Support();

        backup_support.init(getActivity());

        // Starts at no rotation; map_task may replace the whole array with the one from the
        // choose_place fragment.
        rot_state[0] = false;
        rot_state[1] = true;
        rot_state[2] = false;



        btnrotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater layoutInflater
                        = (LayoutInflater)getActivity().getBaseContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // A new popup and new listeners are built on every click, so edtxt, btnplus and
                // btnminus always point at the newest popup.
                final View popup = layoutInflater.inflate(R.layout.popup_frag, null);

                ImageView shadow = (ImageView) root.findViewById(R.id.shadow_image);
                shadow.setVisibility(View.VISIBLE);
                shadow.bringToFront();
                final PopupWindow popupWindow = new PopupWindow(
                        popup,
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                // The main buttons stay disabled until save or back re-enables them, so no build
                // starts while the popup is open.
                btnrotate.setClickable(false);
                build.setClickable(false);

                RelativeLayout save = (RelativeLayout) popup.findViewById(R.id.save);

                edtxt = (TextView) popup.findViewById(R.id.height_txt);

                btnplus = (Button) popup.findViewById(R.id.plus);

                btnminus = (Button) popup.findViewById(R.id.minus);

                edtxt.setText(height_tmp + "");

                // After each step the warning shows when the headroom is smaller than the
                // structure: max 128, height 100 and mHeight 30 give 28 < 30, so it is visible.
                btnplus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int q = Integer.parseInt(edtxt.getText().toString());

                        if (q < max_height)
                        {
                            q++;
                            edtxt.setText("" + q);

                            Integer tmp_int = Integer.parseInt(edtxt.getText().toString());
                            if(max_height - tmp_int < mHeight) {
                                warning.setVisibility(View.VISIBLE);
                            } else {
                                warning.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });

                // The warning check sits outside the if, so it is refreshed even when the value is
                // already 0.
                btnminus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int q = Integer.parseInt(edtxt.getText().toString());

                        if (q > 0)
                        {
                            q--;
                            edtxt.setText("" + q);

                        }
                        Integer tmp_int = Integer.parseInt(edtxt.getText().toString());
                        if(max_height - tmp_int < mHeight) {
                            warning.setVisibility(View.VISIBLE);
                        } else {
                            warning.setVisibility(View.INVISIBLE);
                        }
                    }
                });

                // Starts an auto-repeat chain on the UI handler; the touch listener below is what
                // stops it.
                btnplus.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mAutoIncrement = true;
                        repeatUpdateHandler.post(new RptUpdater() );
                        return false;
                    }
                });

                btnminus.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mAutoDecrement = true;
                        repeatUpdateHandler.post( new RptUpdater() );
                        return false;
                    }
                });

                // Clearing the flag on UP or CANCEL ends the repeat chain. The warning is
                // refreshed on every touch event because auto-repeat changes the text without
                // firing a click, and returning false leaves the click and long-click handling to
                // the button.
                btnplus.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAutoIncrement ) {
                            mAutoIncrement = false;
                        }
                        Integer tmp_int = Integer.parseInt(edtxt.getText().toString());
                        if(max_height - tmp_int < mHeight) {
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
                        if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAutoDecrement ) {
                            mAutoDecrement = false;
                        }
                        Integer tmp_int = Integer.parseInt(edtxt.getText().toString());
                        if(max_height - tmp_int < mHeight) {
                            warning.setVisibility(View.VISIBLE);
                        } else {
                            warning.setVisibility(View.INVISIBLE);
                        }
                        return false;
                    }
                });


                // Each button's pressed or normal image mirrors rot_state, which may come from the
                // earlier fragment.
                final ImageButton ib_0 = (ImageButton) popup.findViewById(R.id.ib_0);
                if(rot_state[0]) {
                    ib_0.setBackgroundResource(R.drawable.navigation_rot_0_p);
                } else {
                    ib_0.setBackgroundResource(R.drawable.navigation_rot_0_n);
                }
                final ImageButton ib_1 = (ImageButton) popup.findViewById(R.id.ib_1);
                if(rot_state[1]) {
                    ib_1.setBackgroundResource(R.drawable.navigation_rot_1_p);
                } else {
                    ib_1.setBackgroundResource(R.drawable.navigation_rot_1_n);
                }
                final ImageButton ib_2 = (ImageButton) popup.findViewById(R.id.ib_2);
                if(rot_state[2]) {
                    ib_2.setBackgroundResource(R.drawable.navigation_rot_2_p);
                } else {
                    ib_2.setBackgroundResource(R.drawable.navigation_rot_2_n);
                }

                // Acts only when this option isn't already selected, keeping rot_state one-hot and
                // swapping the footprint through rotate().
                ib_0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        System.out.println("ROTATE: -90");
                        if(!rot_state[0]) {
                            rot_state[0] = !rot_state[0];
                            ib_0.setBackgroundResource(R.drawable.navigation_rot_0_p);
                            ib_1.setBackgroundResource(R.drawable.navigation_rot_1_n);
                            ib_2.setBackgroundResource(R.drawable.navigation_rot_2_n);

                            rot_state[1] = false;
                            rot_state[2] = false;

                            rotate(true);
                        }
                    }
                });
                ib_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        System.out.println("ROTATE: 0");
                        if(!rot_state[1]) {
                            rot_state[1] = !rot_state[1];
                            ib_0.setBackgroundResource(R.drawable.navigation_rot_0_n);
                            ib_1.setBackgroundResource(R.drawable.navigation_rot_1_p);
                            ib_2.setBackgroundResource(R.drawable.navigation_rot_2_n);

                            rot_state[0] = false;
                            rot_state[2] = false;

                            rotate(false);
                        }
                    }
                });
                ib_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        System.out.println("ROTATE: 90");
                        if(!rot_state[2]) {
                            rot_state[2] = !rot_state[2];
                            ib_0.setBackgroundResource(R.drawable.navigation_rot_0_n);
                            ib_1.setBackgroundResource(R.drawable.navigation_rot_1_n);
                            ib_2.setBackgroundResource(R.drawable.navigation_rot_2_p);

                            rot_state[0] = false;
                            rot_state[1] = false;

                            rotate(true);
                        }
                    }
                });

                // Commits the height, restores the main buttons, maps rot_state to
                // builder.rotation_state and then sends a synthetic ACTION_DOWN at the footprint's
                // center so the map redraws with the possibly swapped size.
                save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        height_tmp = Integer.parseInt(edtxt.getText().toString());
                        ImageView shadow = (ImageView) root.findViewById(R.id.shadow_image);
                        btnrotate.setClickable(true);
                        build.setClickable(true);
                        shadow.setVisibility(View.INVISIBLE);
                        popupWindow.dismiss();
                        if (rot_state[0]) {
                            builder.rotation_state = EnumFacing.DOWN;
                        } else if (rot_state[2]) {
                            builder.rotation_state = EnumFacing.UP;
                        } else {
                            builder.rotation_state = EnumFacing.NONE;
                        }
                        ((Main_Activity)getActivity()).return_focus();
                        // With save_xx 50, build_w 5 and rect_size 9, x is (50+2)*9 = 468;
                        // onTouchEvent then gets round(468/9)-2 = 50, so the top-left cell is
                        // kept.
                        MotionEvent motionEvent = MotionEvent.obtain(1, 1, MotionEvent.ACTION_DOWN,
                                (save_xx + build_w/2)*rect_size,
                                (save_yy + build_h/2)*rect_size, 0);
                        mySurfaceView.dispatchTouchEvent(motionEvent);
                    }
                });

                popupWindow.showAtLocation((View) root.findViewById(R.id.root), Gravity.CENTER, 0, 0);

                // Back events reaching root are reported handled whether or not the popup is
                // showing, and an open popup is closed the same way save closes it, minus the
                // height and rotation commit.
                root.setFocusableInTouchMode(true);
                root.requestFocus();
                root.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event)
                    {
                        boolean handled = false;
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (popupWindow.isShowing()) {
                                ImageView shadow = (ImageView) root.findViewById(R.id.shadow_image);
                                shadow.setVisibility(View.INVISIBLE);
                                popupWindow.dismiss();
                                btnrotate.setClickable(true);
                                build.setClickable(true);
                                ((Main_Activity)getActivity()).return_focus();
                            }
                            handled = true;
                        }

                        return handled;
                    }
                });
            }
        });

        // Moves the world coordinates by how far the chosen cell lies from the player's cell.
        // flipx is -deltax in both branches, so with player cell 55 and chosen 60 deltax is -5 and
        // x grows by 5; z follows the same rule.
        build.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int cords_x_was, cords_y_was;
                int deltax, deltay;
                int flipx, flipy;
                int ratio;

                ratio = 1;

                cords_x_was = builder.player_coords.x;
                cords_y_was = builder.player_coords.z;
                Log.i(TAG, "XX: " + cords_x_was);
                Log.i(TAG, "YY: " + cords_y_was);
                deltax = (ratio)*(player_xx - save_xx);
                deltay = (ratio)*(player_yy - save_yy);

                Log.i(TAG, "deltax: " + deltax);
                Log.i(TAG, "deltay: " + deltay);

                if(deltax < 0) flipx = Math.abs(deltax);
                else flipx = 0 - deltax;

                if(deltay < 0) flipy = Math.abs(deltay);
                else flipy = 0 - deltay;

                Log.i(TAG, "DELTA_XX: " + flipx);
                Log.i(TAG, "DELTA_YY: " + flipy);

                // player_coords is changed in place on the shared builder, and build_task reads it
                // from there.
                builder.player_coords.x = cords_x_was + flipx;
                builder.player_coords.z = cords_y_was + flipy;

                Log.i(TAG, "CORDS_X_WAS: " + cords_x_was);
                Log.i(TAG, "CORDS_Y_WAS: " + cords_y_was);

                build_task = new build_task();
                builder.player_coords.y = height_tmp;
                // Computed again here because the popup's save may never have run, leaving only
                // the default or restored rot_state.
                builder.rotation_state = rot_state[0] ? EnumFacing.DOWN : rot_state[2] ? EnumFacing.UP : EnumFacing.NONE;
                build_task.execute();
            }
        });

        // Built-in plan mode: the Building's size array gives width at [1], depth at [0] and
        // vertical size at [2]. In custom schematic mode these stay unset until map_task reads the
        // schematic.
        if (!get_flag().equals("1")) {
            get_last();

            final Integer[] size = building.getSize();

            schematic = "plan_" + mPack+"_" + mPosition+".schematic";
            mHeight = building.getSize()[2];

            build_w = size[1];
            build_h = size[0];
        }

        System.out.println("BUILD_W: " + build_w);
        System.out.println("BUILD_H: " + build_h);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the draw loop and waits for its thread, so it doesn't keep locking a surface whose
        // view is gone.
        mySurfaceView.onPauseMySurfaceView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Started only after the view exists, because its onPreExecute and onPostExecute use the
        // activity, the warning view and mySurfaceView.
        map_task = new map_task();
        map_task.execute();
    }

    /**
     * Draws on its own thread while running is true; touch handling draws on the UI thread after
     * setting running to false.
     */
    class MySurfaceView extends SurfaceView implements Runnable{

        Thread thread = null;
        volatile boolean running = false;
        Canvas canvas;
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        volatile boolean touched = false;
        volatile float touched_x = build_w*rect_size;
        volatile float touched_y = build_h*rect_size;
        SurfaceHolder surfaceHolder;

        public MySurfaceView(Context context) {
            super(context);
            surfaceHolder = getHolder();
        }

        /**
         * running is cleared before the join so the run loop can exit; an interrupted join is
         * retried until it succeeds.
         */
        public void onPauseMySurfaceView(){
            boolean retry = true;
            running = false;
            while(retry && thread != null){
                try {
                    thread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    // we will try it again and again...
                    e.printStackTrace();
                }
            }
        }

        /**
         * Each call starts a new thread with running set again, so it shouldn't run while an
         * earlier loop is still active.
         */
        public void onResumeMySurfaceView(){
            running = true;
            thread = new Thread(this);
            thread.start();
        }

        /**
         * Walks rows j and columns i so tmpi equals j*112+i, matching the row-major colors array.
         * Any exception, such as a null canvas or colors array, ends the pass early and leaves the
         * rest undrawn.
         */
        public void draw_all() {
            int tmpi = 0;
            for(int j=0;j<112;j++) {
                for(int i=0;i<112;i++) {
                    try {
                        int color = colors[tmpi];
                        paint.setColor(color);
                        Rect rect = new Rect(rect_size*i,rect_size*j,rect_size+rect_size*i,rect_size+rect_size*j);
                        canvas.drawRect(rect,paint);
                        tmpi++;
                    } catch (Exception e) {
                        System.out.println("Error, app on pause: " + e.toString());
                        return;
                    }
                }
            }
        }

        /**
         * Snaps the touch to the nearest cell line and centers the footprint there. With rect_size
         * 9, x 100 and build_w 5: round(100/9)=11, left 99-18 = 81 and right 99+18+9 = 126, which
         * is 5 cells. An even width of 4 gives 81 to 117 with no extra cell.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            touched_x = event.getX();
            touched_y = event.getY();

            int x_offset = 0;
            int y_offset = 0;
            int event_action = event.getAction();

            if(build_h % 2 != 0) y_offset = rect_size;
            if(build_w % 2 != 0) x_offset = rect_size;

            if(rotate_state) {
                shadow_rect =  new Rect(Math.round(touched_x/rect_size)*rect_size - (build_w/2)*rect_size,
                        Math.round(touched_y/rect_size)*rect_size - (build_h/2)*rect_size,
                        Math.round(touched_x/rect_size)*rect_size + (build_w/2)*rect_size + x_offset,
                        Math.round(touched_y/rect_size)*rect_size + (build_h/2)*rect_size + y_offset);
            } else {
                shadow_rect =  new Rect(Math.round(touched_x/rect_size)*rect_size - (build_w/2)*rect_size,
                        Math.round(touched_y/rect_size)*rect_size - (build_h/2)*rect_size,
                        Math.round(touched_x/rect_size)*rect_size + (build_w/2)*rect_size + x_offset,
                        Math.round(touched_y/rect_size)*rect_size + (build_h/2)*rect_size + y_offset);
            }

            switch(event_action) {

                case MotionEvent.ACTION_DOWN:

                    // Ends the background loop, whose fixed-position footprint would otherwise
                    // paint over the touch-placed one on its next frame.
                    running = false;
                    canvas = surfaceHolder.lockCanvas();

                    draw_all();
                    paint.setColor(Color.RED);
                    paint.setAlpha(100);
                    canvas.drawRect(shadow_rect,paint);

                    surfaceHolder.unlockCanvasAndPost(canvas);

                    // Stores the footprint's top-left cell: round(100/9) - 5/2 = 11 - 2 = 9, which
                    // matches the left pixel 81/9.
                    save_xx = (Math.round(touched_x/rect_size) - build_w/2);
                    save_yy = (Math.round(touched_y/rect_size) - build_h/2);
                    break;

                case MotionEvent.ACTION_MOVE:

                    touched = true;
                    running = false;

                    canvas = surfaceHolder.lockCanvas();

                    draw_all();
                    paint.setColor(Color.RED);
                    paint.setAlpha(100);
                    canvas.drawRect(shadow_rect,paint);

                    surfaceHolder.unlockCanvasAndPost(canvas);


                    save_xx = (Math.round(touched_x/rect_size) - build_w/2);
                    save_yy = (Math.round(touched_y/rect_size) - build_h/2);
                    break;

                // Lifting the finger only clears the flag; the last drawn footprint and
                // save_xx/save_yy stay as they are.
                case MotionEvent.ACTION_UP:

                    touched = false;
                    break;
                case MotionEvent.ACTION_CANCEL:

                    touched = false;
                    break;
                case MotionEvent.ACTION_OUTSIDE:

                    touched = false;
                    break;
                default :
            }

            // Returning true keeps this view receiving the MOVE and UP events that follow DOWN.
            return true;
        }



        /**
         * Repaints the whole map and the initial footprint each pass until running is cleared.
         * Errors such as a failed lock are only printed, and the loop tries again.
         */
        @Override
        public void run() {
            while (running) {
                try {
                    if (surfaceHolder.getSurface().isValid()) {
                        canvas = surfaceHolder.lockCanvas();

                        draw_all();
                        paint.setColor(Color.RED);
                        paint.setAlpha(100);
                        shadow_rect =  new Rect(
                                Math.round(block_x)*rect_size,
                                Math.round(block_y)*rect_size,
                                Math.round(block_x)*rect_size+(build_w)*(rect_size),
                                Math.round(block_y)*rect_size+(build_h)*(rect_size));
                        canvas.drawRect(shadow_rect,paint);

                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }

                } catch (Exception e) {
                    System.out.println("Error, pause");
                }
            }
        }
    }

    private class map_task extends AsyncTask <Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // The Builder and its chunk check run on the worker thread; everything that uses the
            // result waits for onPostExecute.
            builder = new Builder(get_directory(), getActivity());

            builder.check_chunks();

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            pd.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            byte[] map;

            map = builder.minimap();

            int player_x;
            int player_y;

            Map_Generator map_generator = new Map_Generator();

            colors = map_generator.generate(map);

            // Reduces the world x to a position inside a 16-block chunk, with negative values
            // counted from the other side: x = -3 gives -3%16 = -3, then 16-3 = 13.
            if (builder.player_coords.x >= 0) {
                player_x = Math.abs(builder.player_coords.x%16);
            } else {
                player_x = 16 - Math.abs(builder.player_coords.x%16);
            }
            if (builder.player_coords.z >= 0) {
                player_y = Math.abs(builder.player_coords.z%16);
            } else {
                player_y = 16 - Math.abs(builder.player_coords.z%16);
            }

            // The player cell is offset 48 cells into the grid; both the draw-loop anchor and the
            // initial chosen cell start there, so an untouched build gives a zero offset.
            block_x = player_x + 48;
            player_xx = player_x + 48;
            save_xx = block_x;
            block_y = player_y + 48;
            player_yy = player_y + 48;
            save_yy = block_y;

            height_tmp = builder.player_coords.y;

            // Prefers the height and rotation kept by the choose_place fragment. A missing
            // fragment or a failed cast lands in the catch and keeps the player's y. The rot_state
            // array is then shared by reference with that fragment.
            try {
                Fragment_Choose_Place fragment_choose_place = (Fragment_Choose_Place) getFragmentManager().findFragmentByTag("choose_place");
                height_tmp = fragment_choose_place.height_tmp;
                rot_state = fragment_choose_place.rot_state;
            } catch (Exception e) {
                // no fragment to retain
                height_tmp = builder.player_coords.y;
            }

            pd.dismiss();

            // Must be set before the warning check below, which compares against it.
            if(builder.newversion) max_height = 256;
            else max_height = 128;

            if(max_height - height_tmp < mHeight) {
                warning.setVisibility(View.VISIBLE);
            } else {
                warning.setVisibility(View.INVISIBLE);
            }

            // In custom schematic mode get_size supplies the sizes: [0] becomes the width, [2] the
            // depth and [1] the vertical size.
            if(get_flag().equals("1")) {
                int[] schem_size = builder.get_size(get_schematic());
                build_w = schem_size[0];
                build_h = schem_size[2];
                mHeight = schem_size[1];
                System.out.println("BUILD_W: " + build_w);
                System.out.println("BUILD_H: " + build_h);
                System.out.println("BUILD_L: " + mHeight);
            }

            // The unrotated base must be stored before the restored rotation is applied, because
            // rotate() reads only tmpB_w/tmpB_h.
            tmpB_h = build_h;
            tmpB_w = build_w;

            if (rot_state[0]) rotate(true);
            if (rot_state[1]) rotate(false);
            if (rot_state[2]) rotate(true);

            // The draw loop starts only now that colors, sizes and the anchor cell are all set.
            mySurfaceView.onResumeMySurfaceView();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // pd is a shared field; build_task later replaces it with its own dialog, and each
            // task dismisses the one current at its end.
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

    /**
     * Runs the actual world change off the UI thread, using the coordinates and rotation the build
     * click stored on builder.
     */
    private class build_task extends AsyncTask <Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Reset at the start so a failure from an earlier run doesn't carry over.
            custom_error = false;
            // Takes a backup before build_house changes anything.
            backup_support.create_backup();
            try {
                Log.i(TAG, "CORDS_X_NOW:  " + builder.player_coords.x);
                Log.i(TAG, "CORDS_Y_NOW:  " + builder.player_coords.z);
                if(get_flag().equals("1")) {
                    builder.build_house(get_schematic(), builder.player_coords, false);
                } else {
                    builder.build_house(schematic, builder.player_coords, true);
                }
                // A run that finishes without throwing can still report failure through
                // builder.player_in_mcpe_ex.
                custom_error = builder.player_in_mcpe_ex;
            } catch(java.lang.Exception e) {
                System.out.println("ERROR");
                custom_error = true;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            pd.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            pd.dismiss();
            // On failure the dialog's Ok pops the back stack; on success the result page replaces
            // this fragment, and commitAllowingStateLoss lets the commit go through even after the
            // activity's state has been saved.
            if(custom_error) {
                send_error(get_error(), ".schematic error");
            } else {
                Bundle bundle = new Bundle();

                Fragment fragment = new Fragment_Result_Page();
                fragment.setArguments(bundle);
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right)
                        .replace(R.id.content_frame,fragment)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
                custom_error = false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setIndeterminateDrawable(getActivity().getResources().getDrawable(R.drawable.progress_drawable));
            pd.setTitle(getActivity().getString(R.string.build_wait));
            pd.setMessage(getActivity().getString(R.string.plz_wait));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMax(1024);
            pd.show();
            Log.i(TAG, "CORDS_X_NOW: " + builder.player_coords.x);
            Log.i(TAG, "CORDS_Y_NOW: " + builder.player_coords.z);
        }
    }

    /**
     * The local AlertDialog.Builder named builder hides the field of the same name inside this
     * method.
     */
    void send_error(String text, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(text);
        builder.setTitle(title);

        builder.setCancelable(true);

        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getFragmentManager().popBackStack();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
