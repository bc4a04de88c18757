/*
 * Robolectric tests of SearchlistActivity, run through Start's helpers. Each test sets the state
 * the screen reads on start, opens it against the local places server, then compares the rows,
 * toasts, map markers, or the ad and tracker fields with fixed expectations. MainActivity's static
 * fields are shared by all tests, so they are reset before each one.
 */
package com.landalio.landalio_1130;

import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.landalio.landalio_1130.Start.allToMap;
import static com.landalio.landalio_1130.Start.launcher;
import static com.landalio.landalio_1130.Start.markers;
import static com.landalio.landalio_1130.Start.offline;
import static com.landalio.landalio_1130.Start.open;
import static com.landalio.landalio_1130.Start.search;
import static com.landalio.landalio_1130.Start.showMap;
import static com.landalio.landalio_1130.Start.shown;
import static com.landalio.landalio_1130.Start.storeFavorites;
import static com.landalio.landalio_1130.Start.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

@RunWith(RobolectricTestRunner.class)
public class SearchlistActivityTest {

    static final String FOOTER = "Данные о местах: © участники OpenStreetMap";

    /**
     * These fields are static and live longer than any single test. Without this reset, a fix set
     * in one test would add distances to the next, and the screen counter would keep growing
     * across tests.
     */
    @Before
    public void noFixNoScreensYet() {
        MainActivity.count_activity = 0;
        MainActivity.gpsLat = 0;
        MainActivity.gpsLng = 0;
    }

    /**
     * A launcher intent for the category list with id catId. The category name passed is the same
     * whatever the id.
     */
    static Intent category(int catId) throws Exception {
        return launcher().putExtra(SearchlistActivity.SEARCH_CAT_ID, catId)
                .putExtra(SearchlistActivity.SEARCH_CAT_NAME, "Кафе");
    }

    @Test
    public void textSearchListsTheMatchingPlacesOfTheCityWithoutDistance() throws Exception {
        // The search runs without a GPS fix, so the distance column stays empty. The footer is
        // always the list's last row.
        SearchlistActivity activity = open(launcher());
        search(activity, "кафе");
        assertEquals(Arrays.asList(
                "Кафе Бульвар | Тверской бульвар, 26, Москва |  | cafe",
                "Кафе Арбатское | Арбат, 35, Москва |  | cafe",
                FOOTER), shown(activity));
    }

    @Test
    public void categoryListsOnlyItsPlacesWithThePhoneAfterTheCategoryKey() throws Exception {
        assertEquals(Arrays.asList(
                "Музей истории города | Новая площадь, 12, Москва |  | museum",
                "Музей ремёсел | Проспект Мира, 111, Москва |  | museum, +7 495 400-50-60",
                FOOTER), shown(open(category(3))));
    }

    @Test
    public void favouritesListsTheHundredNewest() throws Exception {
        // This stores 101 favourites: id 3 first, with date_edit 0, then 1 and 12 alternating. The
        // two expected rows mean that the oldest id, 3, falls outside the hundred newest, and that
        // each repeated id yields one row.
        String[] ids = new String[101];
        ids[0] = "3";
        for (int i = 1; i < ids.length; i++) {
            ids[i] = i % 2 == 0 ? "12" : "1";
        }
        storeFavorites(ids);
        assertEquals(Arrays.asList(
                "Кофейня Утро | Тверская улица, 7, Москва |  | cafe, +7 495 100-20-30",
                "Аптека на Мира | Проспект Мира, 50, Москва |  | pharmacy",
                FOOTER), shown(open(launcher().putExtra(SearchlistActivity.SEARCH_FAV, 1))));
    }

    @Test
    public void nothingFoundShowsTheEmptyScreen() throws Exception {
        // A text that matches no name leaves a screen without the list view, so shown() reads the
        // text of the whole content view.
        SearchlistActivity activity = open(launcher());
        search(activity, "зоопарк");
        assertEquals(Arrays.asList("Ничего не найдено"), shown(activity));
    }

    @Test
    public void withoutNetworkOnlyAToastShows() throws Exception {
        // offline() must come before open(), because the screen checks the network as it starts.
        // That check gives only the toast. The later search adds a second toast and still sets no
        // adapter.
        offline();
        SearchlistActivity activity = open(category(1));
        assertEquals(Arrays.asList("toast: Нет интернета"), shown(activity));
        search(activity, "кафе");
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(((ListView) activity.findViewById(R.id.listView_search_items)).getAdapter());
    }

    @Test
    public void gpsFixSendsThePositionAndRowsShowTheDistance() throws Exception {
        // With a fix, the position goes to the server, which fills each row's distance in
        // kilometres with one decimal, for example 0.6 км for the first café.
        MainActivity.gpsLat = 55.7558;
        MainActivity.gpsLng = 37.6173;
        assertEquals(Arrays.asList(
                "Кофейня Утро | Тверская улица, 7, Москва | 0.6 км | cafe, +7 495 100-20-30",
                "Кафе Бульвар | Тверской бульвар, 26, Москва | 1.2 км | cafe",
                "Кафе Арбатское | Арбат, 35, Москва | 1.9 км | cafe",
                FOOTER), shown(open(category(1))));
    }

    @Test
    public void tappingARowShowsThatPlaceOnTheMap() throws Exception {
        SearchlistActivity activity = open(category(1));
        // Position 1 is the second row. showMap() then builds MapActivity from the intent the tap
        // started, and exactly one marker is expected.
        tap(activity, 1);
        assertEquals(Arrays.asList("Кафе Бульвар @ 55.7637,37.6046 | Тверской бульвар, 26, Москва"),
                markers(showMap(activity)));
    }

    @Test
    public void allToMapShowsEveryListedPlace() throws Exception {
        SearchlistActivity activity = open(category(3));
        allToMap(activity);
        assertEquals(Arrays.asList(
                "Музей истории города @ 55.7566,37.6305 | Новая площадь, 12, Москва",
                "Музей ремёсел @ 55.8226,37.6398 | Проспект Мира, 111, Москва"),
                markers(showMap(activity)));
    }

    @Test
    public void theTenthScreenRequestsAnInterstitialThatNeverFills() throws Exception {
        // A counter of 9 makes this the tenth screen opened. The test reads private fields to
        // check that the banner and the interstitial both got a request, that the interstitial
        // uses the pages unit id, and that the counter reached 10.
        MainActivity.count_activity = 9;
        SearchlistActivity activity = open(launcher());
        assertNotNull(getField(activity.findViewById(R.id.adView), "request"));
        InterstitialAd interstitial = getField(activity, "interstitial");
        assertEquals(activity.getString(R.string.banner_ad_unit_id_pages), getField(interstitial, "adUnitId"));
        assertNotNull(getField(interstitial, "request"));
        assertEquals(10, MainActivity.count_activity);
    }

    @Test
    public void aLoadedInterstitialShowsOnceAndResetsTheCounter() throws Exception {
        MainActivity.count_activity = 9;
        InterstitialAd interstitial = getField(open(launcher()), "interstitial");
        // Marking the interstitial as filled makes isLoaded() return true. The request is cleared
        // before the listener fires as a finished load would, so the null afterwards shows that
        // the listener made no new request. The listener also resets the counter to 0.
        setField(interstitial, "filled", true);
        setField(interstitial, "request", null);
        ((AdListener) getField(interstitial, "listener")).onAdLoaded();
        assertNull(getField(interstitial, "request"));
        assertEquals(0, MainActivity.count_activity);
    }

    @Test
    public void theScreenNameIsSetOnTheDefaultTracker() throws Exception {
        // The tracker comes from the application object, so it is the same one the screen used.
        // Its private screenName shows what the screen set.
        AnalyticsApplication application = (AnalyticsApplication) open(launcher()).getApplication();
        assertEquals("Searchlist", getField(application.getDefaultTracker(), "screenName"));
    }
}
