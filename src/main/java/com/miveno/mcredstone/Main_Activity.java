/*
 * Hosts the app's fragments in R.id.content_frame and manages navigation, the toolbar, the storage
 * permission and small saved preferences. onCreate picks the first fragment from the "start_from"
 * preference and commits it onto the back stack, so the root screen counts as one entry. The
 * back-key handler, the home button and the back-stack listener all use that count: above one they
 * pop or show the up arrow, and at one they ask to exit or reset. Menu items push Pro, Help,
 * Recovery or About fragments under tags so a visible one is not opened again.
 */
package com.miveno.mcredstone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class Main_Activity extends AppCompatActivity {
	
	/**
	 * Builder for the exit confirmation, rebuilt on each Back press at the root.
	 */
	AlertDialog.Builder builderInner;
	FragmentManager frgManager;
	Fragment fragment = null;
	Fragment mContent;
	/**
	 * Empty bundle shared as arguments by every fragment this activity creates.
	 */
	Bundle args = new Bundle();
	CharSequence mTitle;
	private static final String TAG = Main_Activity.class.getSimpleName();
	public Context context;
	public TextView toolbar_tittle;
	public View shadow_view;
	public boolean fav_checked = false;
	public Menu mi;
	
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
	
	/**
	 * Reads "start_from" from the preference file of the same name, defaulting to "0" when it has
	 * never been saved.
	 */
	String get_to_start() {
		final SharedPreferences prefs = getSharedPreferences("start_from", Context.MODE_PRIVATE);
		return prefs.getString("start_from", "0");
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	public boolean requestStoragePermission() {
		boolean isGranted = false;
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			REQUEST_CODE_ASK_PERMISSIONS);
		}
	    else {
			save_permissions("GRANTED");
			isGranted = true;
	    }
		return isGranted;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		//INITIALIZE FRAGMENT
		String TO_START = "0";
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_actionbar);	/*Set toolbar*/
        setSupportActionBar(toolbar);
        toolbar_tittle = (TextView)findViewById(R.id.main_toolbar_title);
        shadow_view = findViewById(R.id.view);
        
        //Rate action
        AppRate.with(this)
        .setInstallDays(5)
        .setLaunchTimes(10)
        .setRemindInterval(2)
        .setDebug(false)
        .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
             @Override
             public void onClickButton(int which) {
                  Log.d(Main_Activity.class.getName(), Integer.toString(which));
             }
        })
        .monitor();
        AppRate.showRateDialogIfMeetsConditions(this);
        int sdk = Build.VERSION.SDK_INT;
        System.out.println("SDK_VERSION " + sdk);
      //Set Permissions
        if (sdk >= Build.VERSION_CODES.M) {
        	// Runtime permission checks only apply from Android M onward; the return value is not
        	// used here.
        	requestStoragePermission();
    	}
        
        //Set toolbar if not lollipop
		if (sdk < Build.VERSION_CODES.LOLLIPOP) {
			try {
				toolbar.setBackgroundColor(0xFF222222);
			} catch (Exception e) {System.out.println("Error_toolbar_color ");}
		}
		// Only a saved "2" is honoured; every other value, including the default "0", starts from
		// the building list.
		switch (get_to_start()) {
			case "2": TO_START = "2"; break;
			default: TO_START = "0"; break;
		}
		switch (TO_START) {			
	        case "2": 	fragment = new Fragment_Choose_Map();
	        	// Choosing the map screen consumes the "2" request by resetting start_from to "0",
	        	// so the next launch opens the building list again, and it sets flag to "1".
	        	save_flag("1");
	        	save_to_start("0");
	        break;
	        default: 	fragment = new Fragment_All_Buildings();
			break;
        }
        
		// A fresh launch commits the chosen fragment. After recreation the FragmentManager
		// restores its own fragments, so only the reference saved under "mContent" is fetched.
		if (savedInstanceState == null) {
			/*Set fragment */	
			try {
				 fragment.setArguments(args);
				 // addToBackStack makes the root fragment itself one entry, so a count of 1 means
				 // the root screen throughout this class.
				 getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right, R.anim.slide_in_left, R.anim.slide_in_right)
					.replace(R.id.content_frame, fragment).addToBackStack(null).commit();
			} catch (Exception e) {
				// If the first transaction fails, the activity closes instead of showing an empty
				// frame.
				finish();
			}
		} else {
			/*Get fragment */
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}
		getSupportFragmentManager().addOnBackStackChangedListener(
				new FragmentManager.OnBackStackChangedListener() {
					@Override
					public void onBackStackChanged() {
						int backCount = getSupportFragmentManager().getBackStackEntryCount();
						// More than one entry means a screen sits above the root, so the up arrow
						// and the toolbar shadow are shown. At the root the up arrow is hidden,
						// while the shadow is left as it was.
						if (backCount > 1) {
							if (getSupportActionBar() != null) {
								getSupportActionBar().setHomeButtonEnabled(true);
								getSupportActionBar().setDisplayHomeAsUpEnabled(true);
								getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_left);
								shadow_view.getLayoutParams().height = 8;
								shadow_view.setVisibility(View.VISIBLE);
							}
						} else {
							if (getSupportActionBar() != null) {
								getSupportActionBar().setHomeButtonEnabled(false);
								getSupportActionBar().setDisplayHomeAsUpEnabled(false);
							}
						}
					}
				});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		mi = menu;
		return true;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FragmentManager fm = getSupportFragmentManager();
			int backCount = fm.getBackStackEntryCount();
			// Above the root, Back pops one screen. At the root the key is still consumed, and a
			// dialog asks before finish() is called.
			if (backCount > 1) {
				fm.popBackStack();
			} else {
				builderInner = new AlertDialog.Builder(this);
				builderInner.setMessage(getString(R.string.main_exit_message));
				builderInner.setTitle(getString(R.string.main_exit));
				builderInner.setPositiveButton(getString(R.string.main_exit_y), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
				});
				builderInner.setNegativeButton(getString(R.string.main_exit_n), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
				});
				builderInner.show();
			}
		} else {
			// Keys other than Back keep their default handling.
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				FragmentManager fm = getSupportFragmentManager();
				int backCount = fm.getBackStackEntryCount();
				// The home button mirrors Back: it pops if possible. At the root it replaces the
				// content with a new Fragment_All_Buildings without adding a back-stack entry, so
				// the count stays at 1.
				if (backCount > 1) {
					fm.popBackStack();
				} else {
					fragment = new Fragment_All_Buildings();
					fragment.setArguments(args);
					fm.beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right, R.anim.slide_in_left, R.anim.slide_in_right)
					.replace(R.id.content_frame, fragment)
					.commit();
				}
				break;
			default: break;
		}
		
		// This second switch runs for every item, including home, which falls through to default.
		frgManager = getSupportFragmentManager();
		switch (item.getItemId()) {
		case R.id.menu_pro:
			// If a fragment with this tag is already visible, nothing happens; otherwise it is
			// pushed and tagged, so repeated taps do not stack copies. The same pattern repeats
			// for Help, Recovery and About.
			if (frgManager.findFragmentByTag("frag_pro") != null && frgManager.findFragmentByTag("frag_pro").isVisible()) {}
			else {
				fragment = new Fragment_Pro();
				fragment.setArguments(args);
				frgManager.beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right, R.anim.slide_in_left, R.anim.slide_in_right)
						.replace(R.id.content_frame, fragment, "frag_pro")
						.addToBackStack(null)
						.commit();}
			break;
		case R.id.menu_help:
			if (frgManager.findFragmentByTag("frag_help") != null && frgManager.findFragmentByTag("frag_help").isVisible()) {}
			else {
				fragment = new Fragment_Help();
				fragment.setArguments(args);
				frgManager.beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right, R.anim.slide_in_left, R.anim.slide_in_right)
						.replace(R.id.content_frame, fragment, "frag_help")
						.addToBackStack(null)
						.commit();}
			break;	
		case R.id.menu_recovery:
			if (frgManager.findFragmentByTag("frag_rec") != null && frgManager.findFragmentByTag("frag_rec").isVisible()) {}
			else {
				fragment = new Fragment_Recovery();
				fragment.setArguments(args);
				frgManager.beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right, R.anim.slide_in_left, R.anim.slide_in_right)
						.replace(R.id.content_frame, fragment, "frag_rec")
						.addToBackStack(null)
						.commit();}
			break;	
		case R.id.menu_share:
				// Share hands a plain-text ACTION_SEND intent to the system chooser flow without
				// touching the fragment stack.
				Intent intent=new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_txt) );
				intent.setType("text/plain");
				startActivity(intent);
			break;
		case R.id.menu_about:
			if (frgManager.findFragmentByTag("frag_ab") != null && frgManager.findFragmentByTag("frag_ab").isVisible()) {}
			else {
				fragment = new Fragment_About();
				fragment.setArguments(args);
				frgManager.beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right, R.anim.slide_in_left, R.anim.slide_in_right)
						.replace(R.id.content_frame, fragment, "frag_ab")
						.addToBackStack(null)
						.commit();}
			break;
		default:
			break;
		}
		// The superclass result is returned for every item, including those handled above.
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,@NonNull String permissions[],@NonNull int[] grantResults) {
		try {
			if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
			    // Only a single-result answer to this activity's own request code is examined. A
			    // grant records "GRANTED", and a denial shows a short toast.
			    if (grantResults.length == 1) {
			    	if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    		save_permissions("GRANTED");
			    		Log.i(TAG, "Permissions granted!");
					}
					else {
						try {
					        Toast.makeText(this,"WRITE_Denied", Toast.LENGTH_SHORT).show();
					    }
					    catch (Exception e) {
					    	Log.i(TAG, "Error while making toast");
					    }
					}
			    }
			}
			// Any exception in this handler is logged instead of propagating.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "Error while request permissions");
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/*
	 * Focus nullable EditText or other element
	*/
	public void return_focus() {
		// Makes the root content view focusable in touch mode and gives it focus, pulling focus
		// away from whichever field held it.
		getWindow().getDecorView().findViewById(android.R.id.content).setFocusableInTouchMode(true);
		getWindow().getDecorView().findViewById(android.R.id.content).requestFocus();		  
	}
	/*
	 * Flag value
	*/
	public void save_flag(String s) {
		String text = s;
		final SharedPreferences mSave = getSharedPreferences("flag", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = mSave.edit();
	    // Each save_* method writes one string into a private preference file whose name matches
	    // its key, using asynchronous apply().
	    edit.putString("flag", text);  
	    edit.apply();
	}
	/*
	 * Permission value
	*/
	public void save_permissions(String s) {
		String text = s;
		final SharedPreferences mSave = getSharedPreferences("permission", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = mSave.edit();
	    edit.putString("permission", text);  
	    edit.apply();
	}
	/*
	 * To Start value
	*/
	public void save_to_start(String s) {
		String text = s;
		final SharedPreferences mSave = getSharedPreferences("start_from", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = mSave.edit();
	    edit.putString("start_from", text);  
	    edit.apply();
	}
	/*
	 * Set title by Fragment
	*/
	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(mTitle);
			getSupportActionBar().setElevation(16.0f);
		}
	}
}
