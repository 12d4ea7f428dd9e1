/*
 * Drives Main_Activity's catalogue, details, favourites and Pro screens in Robolectric through a
 * few shared helpers. tabs finds the tab strip, grid finds the GridView on the ViewPager page now
 * scrolled into view, and pick clicks a tab and then a cell and returns the details fragment on
 * top. Steps pass their state through preferences, which AppTestSupport.setPref seeds and
 * AppTestSupport.pref reads back, so most tests check both the screen shown and the saved keys. A
 * tab must be clicked before grid is called, because grid only looks at the page the pager has
 * scrolled to.
 */
package com.miveno.mcredstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ivbaranov.mfb.MaterialFavoriteButton;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    // Job 2: favourites and six pack tabs, pack 0's grid by priority; a tap saves the building and opens its details.
    @Test
    public void catalogueOpensDetails() {
        Main_Activity activity = AppTestSupport.startMain();
        ViewGroup tabs = tabs(activity);
        // Seven tabs, each showing the string resource looked up by name, so tab 3 must read
        // pack_name_3.
        assertEquals(7, tabs.getChildCount());
        for (int i = 0; i < 7; i++) {
            int name = activity.getResources().getIdentifier("pack_name_" + i, "string", activity.getPackageName());
            assertEquals(activity.getString(name), ((TextView) tabs.getChildAt(i)).getText().toString());
        }
        // No tab has been clicked yet, so the grid checked is the pager's starting page, and its
        // names are the ones pick(activity, 1, 0) later saves as pack "0".
        GridView grid = grid(activity);
        assertEquals(Arrays.asList("Iron Door with Buttons", "Piston Door"), names(grid));
        // A null convertView makes the adapter build a fresh cell, so its text and image are set
        // by getView itself.
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Iron Door with Buttons", ((TextView) cell.findViewById(R.id.all_packs_tv)).getText().toString());
        assertTrue(((ImageView) cell.findViewById(R.id.all_packs_iv)).getDrawable() != null);

        // Tab 1, cell 0 is stored as pack "0" and position "1", and the Building itself is stored
        // as Gson JSON under "building_obj".
        pick(activity, 1, 0);
        assertTrue(AppTestSupport.current(activity) instanceof Fragment_Pick_Building);
        assertEquals("0", AppTestSupport.pref("last_pack"));
        assertEquals("1", AppTestSupport.pref("last_position"));
        assertEquals("Iron Door with Buttons", new Gson().fromJson(AppTestSupport.pref("building_obj"), Building.class).getName());
    }

    // Job 3: details show name and description_<pack>_<position>; Build opens the world list and sets flag "0".
    @Test
    public void detailsBuildOpensWorldList() {
        // Seeded as "1" so the assertion below can show that Build changed it to "0".
        AppTestSupport.setPref("flag", "1");
        Main_Activity activity = AppTestSupport.startMain();
        // Tab 2 is pack 1, so cell 0 there takes its text from description_1_0.
        View details = pick(activity, 2, 0).getView();
        assertEquals("Arrow Trap", ((TextView) details.findViewById(R.id.frag_pick_tv)).getText().toString());
        assertEquals(activity.getString(R.string.description_1_0),
                ((TextView) details.findViewById(R.id.description_txt)).getText().toString());
        details.findViewById(R.id.frag_pick_btn_1).performClick();
        AppTestSupport.idle();
        assertTrue(AppTestSupport.current(activity) instanceof Fragment_Choose_Map);
        assertEquals("0", AppTestSupport.pref("flag"));
    }

    // The size drawing of a building over 300 blocks comes out the same on every redraw.
    @Test
    public void sizeDrawingKeepsItsSizeOnRedraw() {
        // Only the size is given: 360 on each side, which is above 300.
        AppTestSupport.setPref("building_obj", "{\"size\":[360,360,360]}");
        Draw2D drawing = new Draw2D(AppTestSupport.startMain());
        // The same Draw2D is drawn twice, and each line is recorded as text, so equal lists mean
        // the same coordinates in the same order.
        assertEquals(lines(drawing), lines(drawing));
    }

    /**
     * Calls onDraw directly on a Canvas that records only drawLine calls; other drawing calls go
     * to the normal Canvas methods, and no layout or window is needed.
     */
    private static List<String> lines(Draw2D drawing) {
        List<String> lines = new ArrayList<>();
        drawing.onDraw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines.add(startX + " " + startY + " " + stopX + " " + stopY);
            }
        });
        return lines;
    }

    // The star adds the building to "fav_pack" and the favourites tab, and pressed again removes it.
    @Test
    public void favouriteStarFeedsFavouritesTab() {
        Main_Activity activity = AppTestSupport.startMain();
        // Tab 3, cell 1 is stored as ",2-1,": pack 2, position 1, with a comma on each side.
        star(pick(activity, 3, 1)).performClick();
        assertEquals(",2-1,", AppTestSupport.pref("fav_pack"));
        // Going back to the catalogue first lets the favourites tab rebuild its grid from
        // "fav_pack".
        activity.getSupportFragmentManager().popBackStack();
        AppTestSupport.idle();
        tabs(activity).getChildAt(0).performClick();
        assertEquals(Arrays.asList("Wheat Farm"), names(grid(activity)));

        // Cell 0 of the favourites tab opens the same building, so its star starts out set, and
        // unsetting it leaves only ",".
        MaterialFavoriteButton star = star(pick(activity, 0, 0));
        assertTrue(star.isFavorite());
        star.performClick();
        assertEquals(",", AppTestSupport.pref("fav_pack"));
        activity.getSupportFragmentManager().popBackStack();
        AppTestSupport.idle();
        tabs(activity).getChildAt(0).performClick();
        assertEquals(0, grid(activity).getAdapter().getCount());
    }

    // Lite purchase check: pack 3's Build shows the Pro dialog; Ok goes back, the other button opens the Pro page.
    @Test
    public void packThreeIsProOnly() {
        // Seeded as "1"; the same value after Build shows that Build did not go on to the world
        // list.
        AppTestSupport.setPref("flag", "1");
        Main_Activity activity = AppTestSupport.startMain();
        // Tab 4 is pack 3, as the saved "last_pack" of "3" confirms.
        build(pick(activity, 4, 0));
        assertEquals("3", AppTestSupport.pref("last_pack"));
        assertTrue(AppTestSupport.current(activity) instanceof Fragment_Pick_Building);
        assertEquals("1", AppTestSupport.pref("flag"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.about_pro_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button is Ok, which returns to the catalogue; the negative button, used
        // below for cell 2, opens Fragment_Pro.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertTrue(AppTestSupport.current(activity) instanceof Fragment_All_Buildings);

        build(pick(activity, 4, 2));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertTrue(AppTestSupport.current(activity) instanceof Fragment_Pro);
    }

    // Job 12: JsonCreater writes games/output.json, document.json with each size read from its plan's schematic.
    @Test
    public void jsonCreaterWritesSizes() throws Exception {
        // The games folder is made before create, since output.json is written into it.
        File games = new File(Environment.getExternalStorageDirectory(), "games");
        games.mkdirs();
        Context app = RuntimeEnvironment.getApplication();
        new JsonCreater(app).create(6);
        String out = new String(Files.readAllBytes(new File(games, "output.json").toPath()), StandardCharsets.UTF_8);
        // The expected text is the assets JSON reparsed and printed by JSONObject, so output.json
        // must match that compact form exactly.
        assertEquals(new JSONObject(new JsonCreater(app).loadJSONFromAssets()).toString(), out);
    }

    private static ViewGroup tabs(Main_Activity activity) {
        // The tab views are the children of the first child of sliding_tabs, one for each tab.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
    }

    private static GridView grid(Main_Activity activity) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Running the main looper for one second lets the pager's scroll finish, and computeScroll
        // applies its final offset before the page edges are compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The visible page is the one whose left edge equals the pager's scroll offset; if
            // none matches, the AssertionError names the current item.
            if (page.getLeft() == pager.getScrollX()) {
                return page.findViewById(R.id.gridview);
            }
        }
        throw new AssertionError("no page " + pager.getCurrentItem());
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each adapter item is cast to Building, so a grid holding anything else fails here.
            names.add(((Building) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static Fragment_Pick_Building pick(Main_Activity activity, int tab, int cell) {
        tabs(activity).getChildAt(tab).performClick();
        GridView grid = grid(activity);
        // The cell index is passed both as the position and as the id of the click.
        grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, cell);
        AppTestSupport.idle();
        return (Fragment_Pick_Building) AppTestSupport.current(activity);
    }

    private static MaterialFavoriteButton star(Fragment_Pick_Building details) {
        return details.getView().findViewById(R.id.add_fav_btn);
    }

    private static void build(Fragment_Pick_Building details) {
        details.getView().findViewById(R.id.frag_pick_btn_1).performClick();
        AppTestSupport.idle();
    }
}
