/*
 * Shows the result page's three actions: launching the Minecraft PE app, going back to a fresh
 * building list, and undoing changes through Backup_Support. The recovery path runs as an
 * AsyncTask. onPreExecute puts up a blocking progress dialog, doInBackground calls undo_changes,
 * and onPostExecute dismisses the dialog and hides the recovery button. The pd and btn_3 fields
 * carry state between those steps. On save, the fragment registers itself under the key
 * Main_Activity reads back on restore.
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
	Fragment fragment = null;
	/**
	 * Empty bundle handed as arguments to the fragment opened by the second button; nothing is put
	 * into it here.
	 */
	Bundle args = new Bundle();
	Backup_Support backup_support;
	/**
	 * Created in the task's onPreExecute and dismissed in its onPostExecute, so it only refers to
	 * a live dialog while a recovery task runs.
	 */
	ProgressDialog pd;
	recovery_task task;
	RelativeLayout btn_3;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_result_page, container, false);
		//Set title for ab
		((Main_Activity)getActivity()).toolbar_tittle.setText(getActivity().getString(R.string.result_ab));
		//Find buttons
		RelativeLayout btn_1 = (RelativeLayout)rootView.findViewById(R.id.frag_result_btn_1);
		RelativeLayout btn_2 = (RelativeLayout)rootView.findViewById(R.id.frag_result_btn_2);
		// Kept as a field rather than a local because recovery_task hides it once the undo has
		// finished.
		btn_3 = (RelativeLayout)rootView.findViewById(R.id.frag_result_btn_3);
		
		btn_1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If launching throws, the catch shows an alert instead of letting the click crash
				// the fragment.
				try {
					Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.mojang.minecraftpe");
					getActivity().startActivity(intent);
					
				} catch (Exception e) {
					AlertDialog.Builder mAlert2 = new AlertDialog.Builder(getActivity());
					mAlert2.setMessage(getString(R.string.error_mcpe));
					mAlert2.setTitle(getString(R.string.error_mcpe_t));
					mAlert2.setPositiveButton("OK", null);
					mAlert2.setCancelable(true);
					mAlert2.create().show();
					mAlert2.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				}
			}
		});
		btn_2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fragment = new Fragment_All_Buildings();
				fragment.setArguments(args);
				FragmentManager frgManager = getFragmentManager();
				// A null name with POP_BACK_STACK_INCLUSIVE empties the whole back stack, so after
				// the commit Fragment_All_Buildings is the single entry, which Main_Activity
				// treats as the root where Back asks to exit.
				frgManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				frgManager.beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right)
						.replace(R.id.content_frame, fragment)
						.addToBackStack(null)
						.commit();
			}
		});
		btn_3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A fresh Backup_Support is built and initialised with the activity on every
				// click, before the task starts, because doInBackground relies on it.
				backup_support = new Backup_Support();
				backup_support.init(getActivity());
				task = new recovery_task();
				task.execute();				
			}
		});
		return rootView;
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores this fragment under "mContent", the key Main_Activity.onCreate uses when it is
		// recreated from saved state.
		getFragmentManager().putFragment(outState, "mContent", this);
	}
	@SuppressWarnings("deprecation")
	private class recovery_task extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; the non-cancelable dialog stays up until this returns.
			backup_support.undo_changes();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pd.dismiss();
			// Once the undo has run, the button can no longer be clicked, so recovery cannot be
			// started twice from this page.
			btn_3.setVisibility(View.INVISIBLE);
			try {
				// Duration 0 is Toast.LENGTH_SHORT; a failure to show the message is printed and
				// otherwise ignored.
				Toast.makeText(getActivity(),getString(R.string.recovery_3), 0).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(getActivity());
			pd.setIndeterminate(true);
			// Neither Back nor an outside touch closes the dialog, so the user waits until
			// onPostExecute dismisses it.
			pd.setCancelable(false);
			pd.setCanceledOnTouchOutside(false);
			pd.setIndeterminateDrawable(getActivity().getResources().getDrawable(R.drawable.progress_drawable));
			pd.setMessage(getActivity().getString(R.string.plz_wait));
			pd.setProgressStyle(R.drawable.progress_drawable);
			pd.setMax(1024);
			pd.show();
		}
	}
}
