/*
 * Shows a popup without a title bar whose four buttons share one click handler that switches on
 * the view id. One button opens a video link, one launches the game app by its package name and
 * shows an error alert when that fails, one asks the calling fragment to open its file picker, and
 * one pops the fragment back stack and closes the popup. The buttons are looked up in onCreate, so
 * the handler relies on the dialog having been created before any click arrives.
 */
package com.miveno.mcredstone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;

//TODO: Написать сообщение и контекст для вызова в диалоговом окне (сейчас okay)

class CustomDialog extends Dialog implements android.view.View.OnClickListener {

    //Screen
    public Dialog dialog;

    //TODO: Все переменные здесь нужны?
    Fragment_Choose_Map mFragment;
    /**
     * Used by the cancel button to leave the screen that opened this dialog.
     */
    FragmentManager mFragmentManager;

    //Buttons
    Button video, open_mcpe, do_it, cancel;

    //Caller
    private Activity activity;
    private Context mContext;

    /**
     * The Activity owns the dialog window, while the separate Context is used to start activities,
     * look up strings and build the error alert.
     */
    CustomDialog(Activity a, Context context, FragmentManager fragmentManager, Fragment_Choose_Map fragment) {
        super(a);
        this.activity = a;
        this.mContext = context;
        this.mFragmentManager = fragmentManager;
        this.mFragment = fragment;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_video:
                // The link opens in whatever app handles an ACTION_VIEW intent for it.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://youtu.be/5ny0epVksk4")));
                break;
            case R.id.btn_open_mcpe:
                //Test: Does app exists in device, if not — error
                try {
                    // getLaunchIntentForPackage returns null when no launchable app has that
                    // package; any exception from looking up or starting the launch is handled in
                    // the catch below.
                    Intent  launchIntent = mContext.getPackageManager()
                            .getLaunchIntentForPackage("com.mojang.minecraftpe");


                    mContext.startActivity(launchIntent);
                }
                //Error
                catch (Exception e) {
                    // The button's label is changed before the alert explaining the problem is
                    // shown.
                    open_mcpe.setText(mContext.getString(R.string.popup_btn_txt_1_a));

                    //Some tricks to show dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(mContext.getString(R.string.error_mcpe));
                    builder.setTitle(mContext.getString(R.string.error_mcpe_t));
                    builder.setPositiveButton("OK", null);
                    builder.setCancelable(true);
                    builder.create().show();


                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    );
                }

                break;

            case R.id.btn_do_it:

                try {
                    // Exceptions from the fragment's picker are only printed, so the dialog stays
                    // open when opening it fails.
                    mFragment.open_file_picker();
                }

                catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case R.id.btn_cancel:
                // Popping the back stack removes the current fragment, and dismiss closes the
                // popup along with it.
                mFragmentManager.popBackStack();
                dismiss();
                break;

            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, as Android does not accept window features once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_error);

        //Enable buttons from XML
        video = (Button) findViewById(R.id.btn_video);
        // These lookups return null if the layout lacks an id, which would make the matching
        // setOnClickListener call below throw.
        open_mcpe = (Button) findViewById(R.id.btn_open_mcpe);
        do_it = (Button) findViewById(R.id.btn_do_it);
        cancel = (Button) findViewById(R.id.btn_cancel);

        //Set click listeners
        video.setOnClickListener(this);
        open_mcpe.setOnClickListener(this);
        do_it.setOnClickListener(this);
        cancel.setOnClickListener(this);

    }
}
