/*
 * Drives SearchlistActivity as a user would. launcher() makes sure the local places server is
 * running and gives the start intent. storeFavorites(), offline() and the MainActivity fields set
 * what the screen reads on start. open() runs the screen, and search(), tap() and allToMap() act
 * on it. shown(), showMap() and markers() read back the rows and the map. Setup calls must come
 * before open(), since the screen reads the network, favourites and fix as it starts. showMap()
 * must follow tap() or allToMap(), because those are what start the map screen.
 */
package com.landalio.landalio_1130;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

import places.PlacesService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host (see README): starts the places replacement, runs SearchlistActivity in
 * Robolectric as the -D options say, and prints what the screen shows. It is not a test, and the test
 * run skips it; the tests use its steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // Each -D option maps to one helper. Everything that shapes the intent or the shared state
        // runs before open().
        Intent intent = launcher();
        if (System.getProperty("cat") != null) {
            // A cat value that is not a number makes parseInt throw here. catname defaults to an
            // empty name.
            intent.putExtra(SearchlistActivity.SEARCH_CAT_ID, Integer.parseInt(System.getProperty("cat")));
            intent.putExtra(SearchlistActivity.SEARCH_CAT_NAME, System.getProperty("catname", ""));
        }
        if (System.getProperty("fav") != null) {
            storeFavorites(System.getProperty("fav").split(","));
            intent.putExtra(SearchlistActivity.SEARCH_FAV, 1);
        }
        if (System.getProperty("lat") != null) {
            MainActivity.gpsLat = Double.parseDouble(System.getProperty("lat"));
            // lon is read only when lat is set. A lat without a lon passes null to parseDouble,
            // which throws.
            MainActivity.gpsLng = Double.parseDouble(System.getProperty("lon"));
        }
        if (System.getProperty("offline") != null) {
            offline();
        }
        SearchlistActivity activity = open(intent);
        if (System.getProperty("text") != null) {
            search(activity, System.getProperty("text"));
        }
        shown(activity).forEach(System.out::println);
        if (System.getProperty("tap") != null) {
            // On the command line rows count from 1, while the list counts from 0, so tap=1 is the
            // first row. tap takes precedence over alltomap, and with neither option no map is
            // built.
            tap(activity, Integer.parseInt(System.getProperty("tap")) - 1);
        } else if (System.getProperty("alltomap") != null) {
            allToMap(activity);
        } else {
            return;
        }
        markers(showMap(activity)).forEach(System.out::println);
    }

    // Starts the places replacement once in this JVM, then gives the manifest's launcher intent.
    static Intent launcher() throws Exception {
        try {
            PlacesService.main(new String[0]);
        } catch (BindException alreadyServing) {
            // started earlier in this JVM
        }
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    // No active network from now on.
    static void offline() {
        // Robolectric resets shadow state between tests, so this lasts only for the current test.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    // Opens the screen; its downloads then run to the end before the call returns.
    static SearchlistActivity open(Intent intent) {
        // The executor is set before every build so that AsyncTask work started during setup()
        // runs on the calling thread instead of a background one.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        return Robolectric.buildActivity(SearchlistActivity.class, intent).setup().get();
    }

    // The given ids, oldest first.
    static void storeFavorites(String... ids) {
        // date_edit is the array index, so a later id counts as newer. A repeated id gets a row of
        // its own each time.
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (int i = 0; i < ids.length; i++) {
            ContentValues values = new ContentValues();
            values.put("doc_id", ids[i]);
            values.put("date_edit", i);
            db.insert("favorites", null, values);
        }
        db.close();
    }

    static void search(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.editText_search)).setText(text);
        // The layout root is the first child of the content view. Only its direct children are
        // searched, and every Button among them is clicked.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button) {
                layout.getChildAt(i).performClick();
            }
        }
        // Runs the main looper's pending tasks so that the search results reach the screen before
        // this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The toast, then each row's texts and the footer's, or the empty screen's text.
    static List<String> shown(Activity activity) {
        List<String> shown = new ArrayList<String>();
        // This is the latest toast of the current test, whether it came from open() or a search,
        // so at most one toast line is listed.
        if (ShadowToast.getTextOfLatestToast() != null) {
            shown.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        ListView list = activity.findViewById(R.id.listView_search_items);
        // A missing list means the screen shows another layout, such as the empty result, whose
        // texts are read instead. A list without an adapter, as when offline, adds no line.
        if (list == null) {
            shown.add(texts(activity.findViewById(android.R.id.content)));
        } else if (list.getAdapter() != null) {
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Each row is built fresh by the adapter, with no view to reuse.
                shown.add(texts(adapter.getView(i, null, list)));
            }
        }
        return shown;
    }

    /**
     * A TextView gives its text. A group joins its children's texts depth-first with " | ", and
     * any other view fails the cast. For example, name, address, an empty distance and the
     * category give "name | address |  | category".
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        ViewGroup group = (ViewGroup) view;
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(texts(group.getChildAt(i)));
        }
        return String.join(" | ", texts);
    }

    static void tap(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listView_search_items);
        // No row view is passed, and the id given equals the position.
        list.performItemClick(null, position, position);
    }

    // Chooses the item in the screen's own options menu.
    static void allToMap(SearchlistActivity activity) {
        // The menu is filled by the screen's own onCreateOptionsMenu, so the item carries the id
        // that onOptionsItemSelected handles.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.action_alltomap));
    }

    static MapActivity showMap(Activity activity) {
        // getNextStartedActivity() removes the intent it returns, so a second call gives the next
        // activity the screen started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(MapActivity.class, next).setup().get();
    }

    static List<String> markers(MapActivity activity) {
        List<String> markers = new ArrayList<String>();
        for (Overlay overlay : activity.map.getOverlays()) {
            // Every overlay is cast to Marker. Each one yields "title @ lat,lon | snippet".
            Marker marker = (Marker) overlay;
            markers.add(marker.getTitle() + " @ " + marker.getPosition().getLatitude() + ","
                    + marker.getPosition().getLongitude() + " | " + marker.getSnippet());
        }
        return markers;
    }
}
