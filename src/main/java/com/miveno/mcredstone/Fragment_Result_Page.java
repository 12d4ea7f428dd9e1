/*
 * Shows the result page's three actions: launching the game, going back to a fresh building
 * list, and undoing changes through Backup_Support. The recovery path runs as an AsyncTask.
 * onPreExecute puts up a blocking progress dialog, doInBackground calls undo_changes, and
 * onPostExecute dismisses the dialog, hides the recovery button and tells whether the world was restored. On save, the fragment
 * registers itself under the key Main_Activity reads back on restore.
 */
package com.miveno.mcredstone;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class Fragment_Result_Page extends Fragment {
    /**
     * Holds the screen that btn_2 opens; args is an empty Bundle passed as its arguments.
     */
    Fragment fragment = null;
    Bundle args = new Bundle();
    Backup_Support backup_support;
    ProgressDialog pd;
    recovery_task task;
    /**
     * Kept as a field so onPostExecute can hide it once the undo finishes.
     */
    RelativeLayout btn_3;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_result_page, container, false);
        ((Main_Activity) getActivity()).toolbar_tittle.setText(getActivity().getString(R.string.result_ab));
        RelativeLayout btn_1 = (RelativeLayout) view.findViewById(R.id.frag_result_btn_1);
        RelativeLayout btn_2 = (RelativeLayout) view.findViewById(R.id.frag_result_btn_2);
        btn_3 = (RelativeLayout) view.findViewById(R.id.frag_result_btn_3);
        btn_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // If the game isn't installed, the launch intent is null and startActivity
                    // throws, which lands in the catch and shows the error dialog.
                    Intent LaunchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.mojang.minecraftpe");
                    getActivity().startActivity(LaunchIntent);
                }catch (Exception e){
                    AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
                    build.setMessage(getString(R.string.error_mcpe));
                    build.setTitle(getString(R.string.error_mcpe_t));
                    build.setPositiveButton("OK", null);
                    build.setCancelable(true);
                    build.create().show();
                    build.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                }
            }
        });
        btn_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment = new Fragment_All_Buildings();
                fragment.setArguments(args);
                final FragmentManager fragmentManager = getFragmentManager();
                // Clears the whole back stack before showing the building list, so Back from there
                // does not return to this result page.
                fragmentManager.popBackStack(null, fragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right).replace(R.id.content_frame, fragment).addToBackStack(null).commit();
            }
        });
        btn_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new Backup_Support is created and initialised with the activity on each tap,
                // before the task that uses it is started.
                backup_support = new Backup_Support();
                backup_support.init(getActivity());
                task = new recovery_task();
                task.execute();
            }
        });
        return view;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getFragmentManager().putFragment(outState, "mContent", this);
    }
    private class recovery_task extends AsyncTask<Void, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs only after
         * doInBackground has returned.
         */
        boolean restored;
        @Override
        protected Void doInBackground(Void... params) {
            restored = backup_support.undo_changes();
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pd.dismiss();
            // INVISIBLE hides the button but keeps its space in the layout, so a second undo can't
            // be started from this view.
            btn_3.setVisibility(View.INVISIBLE);
            // getString throws if the fragment is no longer attached when the task ends; the catch
            // keeps that from crashing.
            try {
                Toast.makeText(getActivity(), getString(restored ? R.string.recovery_3 : R.string.recovery_5), Toast.LENGTH_SHORT).show();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(true);
            // Not cancelable, so the user can't interact with the screen until undo_changes
            // returns.
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setIndeterminateDrawable(getActivity().getResources().getDrawable(R.drawable.progress_drawable));
            pd.setMessage(getActivity().getString(R.string.plz_wait));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMax(1024);
            pd.show();
        }
    }
}
