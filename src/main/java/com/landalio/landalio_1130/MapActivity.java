/*
 * Shows one osmdroid marker for each place that SearchlistActivity passes in parallel intent
 * arrays, then zooms to level 15 on the middle of those places. The keys it reads are
 * SearchlistActivity's constants, so both screens must agree on them.
 */
package com.landalio.landalio_1130;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import java.util.ArrayList;

public class MapActivity extends AppCompatActivity {

    MapView map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // osmdroid sends this user agent with its tile requests, so it is set before
        // setContentView inflates the MapView.
        Configuration.getInstance().setUserAgentValue(getPackageName());
        setContentView(R.layout.activity_map);
        map = findViewById(R.id.map);

        // The places come as SearchlistActivity's arrays; items_num marks each slot that holds one.
        Intent intent = getIntent();
        // The arrays are parallel: index i of each one describes the same place. The length of
        // items_num bounds the loop, so every other array must be present and at least that long.
        int[] items_num = intent.getIntArrayExtra(SearchlistActivity.SEARCH_ITEM_NUM);
        String[] items_names = intent.getStringArrayExtra(SearchlistActivity.SEARCH_ITEM_NAME);
        String[] items_display_names = intent.getStringArrayExtra(SearchlistActivity.SEARCH_ITEM_DISPLAY_NAME);
        double[] items_lat = intent.getDoubleArrayExtra(SearchlistActivity.SEARCH_ITEM_LAT);
        double[] items_lon = intent.getDoubleArrayExtra(SearchlistActivity.SEARCH_ITEM_LON);

        ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
        for (int i = 0; i < items_num.length; i++) {
            // Slots whose flag is not 1 are skipped. Markers are added in array order, which is
            // the order that the tests' markers() reads back.
            if (items_num[i] == 1) {
                GeoPoint point = new GeoPoint(items_lat[i], items_lon[i]);
                Marker marker = new Marker(map);
                marker.setPosition(point);
                marker.setTitle(items_names[i]);
                marker.setSnippet(items_display_names[i]);
                map.getOverlays().add(marker);
                points.add(point);
            }
        }
        // With no flagged place, the map keeps its default view. Otherwise the centre is the
        // middle of the points' bounding box. For example, latitudes 55.7566 and 55.8226 give
        // 55.7896.
        if (!points.isEmpty()) {
            map.getController().setZoom(15.0);
            map.getController().setCenter(BoundingBox.fromGeoPoints(points).getCenterWithDateLine());
        }
    }
}
