/*
 * Drives Main_Activity's options menu, Back key and up arrow through the helpers page, back and
 * upShown. The catalogue is always one back stack entry, and each menu page adds one, so the
 * counts below follow from the order of taps. After each action the main looper is run so that
 * fragment changes take effect before the assertions.
 */
package com.miveno.mcredstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuAndBackTest {

    // Job 9: the menu opens the Pro, Help and About pages, each once, and Share sends the share text.
    @Test
    public void menuPagesAndShare() {
        Main_Activity activity = AppTestSupport.startMain();
        // pro_text is formatted with pack_name_4 and pro_function_4.
        assertEquals(activity.getString(R.string.pro_text, activity.getString(R.string.pack_name_4),
                activity.getString(R.string.pro_function_4)), page(activity, R.id.menu_pro, Fragment_Pro.class));
        assertEquals(activity.getString(R.string.about_pro_tittle), activity.toolbar_tittle.getText().toString());
        // The page button starts a view Intent, read from the activity's shadow.
        activity.findViewById(R.id.page_btn).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(activity.getString(R.string.help_text), page(activity, R.id.menu_help, Fragment_Help.class));
        assertEquals(activity.getString(R.string.about_text, "1.0"), page(activity, R.id.menu_about, Fragment_About.class));
        page(activity, R.id.menu_about, Fragment_About.class);
        // The catalogue plus Pro, Help and About make 4; choosing About again while it is shown
        // adds no entry.
        assertEquals(4, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(activity.getString(R.string.share_txt), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Job 10: Back pops a screen; at the catalogue it asks, No stays and Yes leaves.
    @Test
    public void backPopsThenAsks() {
        Main_Activity activity = AppTestSupport.startMain();
        page(activity, R.id.menu_help, Fragment_Help.class);
        back(activity);
        assertTrue(AppTestSupport.current(activity) instanceof Fragment_All_Buildings);

        // At the catalogue, Back shows the exit dialog instead of popping.
        back(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.main_exit_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button is No: the activity keeps running on the catalogue.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertFalse(activity.isFinishing());
        assertTrue(AppTestSupport.current(activity) instanceof Fragment_All_Buildings);

        back(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertTrue(activity.isFinishing());
    }

    // Job 10: the up arrow shows above the catalogue, pops like Back, and hides again at the root.
    @Test
    public void upArrowPops() {
        Main_Activity activity = AppTestSupport.startMain();
        page(activity, R.id.menu_pro, Fragment_Pro.class);
        assertTrue(upShown(activity));
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AppTestSupport.idle();
        assertTrue(AppTestSupport.current(activity) instanceof Fragment_All_Buildings);
        // The catalogue stays as the one entry left on the back stack.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(upShown(activity));
    }

    private static String page(Main_Activity activity, int item, Class<?> screen) {
        activity.onOptionsItemSelected(new RoboMenuItem(item));
        AppTestSupport.idle();
        assertTrue(screen.isInstance(AppTestSupport.current(activity)));
        // page_tv holds the text of whichever page was just opened.
        return ((TextView) activity.findViewById(R.id.page_tv)).getText().toString();
    }

    private static void back(Main_Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppTestSupport.idle();
    }

    private static boolean upShown(Main_Activity activity) {
        // The up arrow counts as shown only while the DISPLAY_HOME_AS_UP bit is set in the action
        // bar's options.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }
}
