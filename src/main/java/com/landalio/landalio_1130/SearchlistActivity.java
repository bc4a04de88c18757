/*
 * Shows a list of places fetched from a remote service and lets the user open one place, or all of
 * them, on a map. onCreate reads the category, category name and favorites flag from the starting
 * intent, and can first collect favorite ids from the local favorites table. If there is a network
 * connection and something to ask for, it starts a DownloadPageTask. The task's background step
 * posts form parameters and parses the XML reply into parallel per-place arrays held as fields.
 * Its onPostExecute then calls items_list on the main thread to build the ListView from those
 * arrays, and a row tap or the menu action packs the arrays into an intent for MapActivity.
 */
package com.landalio.landalio_1130;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SearchlistActivity extends AppCompatActivity {

    /**
     * Intent extra keys: SEARCH_CAT_ID, SEARCH_CAT_NAME and SEARCH_FAV are read from the starting
     * intent, while the item keys carry place arrays to MapActivity.
     */
    public static final String SEARCH_ITEM_NUM = "search_item_num";
    public static final String SEARCH_ITEM_NAME = "search_item_name";
    public static final String SEARCH_ITEM_ID = "search_item_id";
    public static final String SEARCH_FAV = "fav";
    public static final String SEARCH_CAT_ID = "search_cat_id";
    public static final String SEARCH_CAT_NAME = "search_cat_name";
    public static final String SEARCH_ITEM_DISPLAY_NAME = "search_item_display_name";
    public static final String SEARCH_ITEM_DISTANCE = "search_item_distance";
    public static final String SEARCH_ITEM_CAT_KEY = "search_item_cat_key";
    public static final String SEARCH_ITEM_PHONE = "search_item_phone";
    public static final String SEARCH_ITEM_OSM_ID = "search_item_osm_id";
    public static final String SEARCH_ITEM_LAT = "search_item_lat";
    public static final String SEARCH_ITEM_LON = "search_item_lon";
    /**
     * fav is 1 when the starting intent asks for the favorites list, which makes onCreate read the
     * favorites table and downloadOneUrl send favorites_ids.
     */
    int fav =0;
    int search = 0;
    /**
     * Parallel arrays with a fixed capacity of 1300 slots: slot k of each array describes the k-th
     * place of the last reply, and items_num[k] is 1 for filled slots and 0 for the rest.
     */
    int[] items_num = new int[1300];
    String[] items_ids = new String[1300];
    String[] items_names = new String[1300];
    String[] items_phones = new String[1300];
    String[] items_cat_keys = new String[1300];
    String[] items_cat_names = new String[1300];
    String[] items_display_names = new String[1300];
    String[] items_distances = new String[1300];
    String[] items_osm_ids = new String[1300];
    double[] items_lat = new double[1300];
    double[] items_lon = new double[1300];
    int cat_id =0;
    String cat_name = "";
    String query = "";
    private SharedPreferences mSettings;
    String region_name ="";
    String region_id ="";
    /**
     * Count taken from the reply's summary item; items_list shows the empty layout while it is 0.
     */
    int XmlSum=0;
    ListView listView_search_id;
    SimpleAdapter sAdapter;
    /**
     * Keys of the per-row maps built in items_list; the from/to arrays there pair them with the
     * row's view ids.
     */
    final String ATTR_ITEMS_NAME          = "items_name";
    final String ATTR_ITEMS_DISTANCE      = "items_distance";
    final String ATTR_ITEMS_CAT_KEY       = "items_cat_key";
    final String ATTR_ITEMS_CONTENT  = "items_content";

    Intent intent_map;
    DBHelper dbHelper;
    /**
     * Comma-joined doc_id values from the favorites table, sent to the service when fav is 1.
     */
    String favorites_ids = "";

    AdRequest adRequesti;

    View footer;

    private InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchlist);

        Resources res = getResources();
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("Searchlist");
        }

        // Add banner in searchlist
        Ads.showBanner(this);

        // count_activity is a static counter on MainActivity; each creation of this screen adds
        // one. From the tenth on, an interstitial is requested and shown as soon as it loads, and
        // showing it resets the counter to 0. If it never loads, the counter keeps rising and the
        // next creation tries again.
        MainActivity.count_activity ++;
        Log.d("AD", ""+MainActivity.count_activity );
        if(MainActivity.count_activity>=10) {

            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(res.getString(R.string.banner_ad_unit_id_pages));
            adRequesti = new AdRequest.Builder().build();
            interstitial.loadAd(adRequesti);
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // onAdLoaded can fire before the ad is ready to show, so show() is guarded by
                    // isLoaded().
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                        MainActivity.count_activity = 0;
                    }
                }
            });
        }


        Intent intent = getIntent();
        cat_id = intent.getIntExtra(SEARCH_CAT_ID, 0);
        cat_name = intent.getStringExtra(SEARCH_CAT_NAME);
        fav = intent.getIntExtra(SEARCH_FAV, 0);

        // Region values saved in preferences are read here.
        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        region_name = mSettings.getString("region_name", "");
        region_id = mSettings.getString("region_id", "");

        // Both values are cleared straight after reading, so region_name is always empty past this
        // point and downloadOneUrl sends the city id and geo type from resources instead of
        // region_id.
        region_name = "";
        region_id = "";

        if(!region_name.equals("")) {
        }

        dbHelper = new  DBHelper(this);

        // Without an active, connected network only a toast appears and no download starts,
        // leaving the layout set above.
        ConnectivityManager myConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = myConnMgr.getActiveNetworkInfo();
        if ((networkinfo != null) && (networkinfo.isConnected())) {

            // Favorites mode: reads up to 100 rows, newest date_edit first. Each doc_id is
            // appended with a leading comma, so rows 12 and 7 give ",12,7"; an empty table leaves
            // the string "".
            if(fav==1){
                dbHelper = new  DBHelper(this);
                // подключаемся к БД
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                Log.d("db", "List Rows in favorites");

                Cursor c = db.query("favorites", null, null, null, null, null, "date_edit DESC", "100");

                int count = c.getCount();
                Log.d("db-count",""+count);

                // ставим позицию курсора на первую строку выборки
                // если в выборке нет строк, вернется false
                if (c.moveToFirst()) {

                    // определяем номера столбцов по имени в выборке
                    int idColIndex = c.getColumnIndex("doc_id");

                    do {
                        // получаем значения по номерам столбцов и пишем все в лог
                        Log.d("db",
                                "doc_id = " + c.getString(idColIndex));

                        favorites_ids = favorites_ids + "," + c.getString(idColIndex);
                        // переход на следующую строку
                        // а если следующей нет (текущая - последняя), то false - выходим из цикла
                    } while (c.moveToNext());
                } else
                    Log.d("db", "empty rows");
                c.close();
                dbHelper.close();
                Log.d("fav", favorites_ids);
            }
            // A download starts only for favorites, a positive category, or a non-empty query.
            // query is still "" here, so in onCreate only the first two can apply; otherwise the
            // list waits for searchlist_button.
            if((fav==1)||(cat_id>0)||(!query.equals(""))){
                new DownloadPageTask().execute("https://places-service.example/api/places");
            }
        } else {
            Toast toast = Toast.makeText(this, "Нет интернета",
                    Toast.LENGTH_SHORT);
            toast.show();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_searchlist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The map action shows every current place on the map, then falls through to the
        // superclass for its default return value.
        if (item.getItemId() == R.id.action_alltomap) {
            alltomap(null);
        }
        return super.onOptionsItemSelected(item);
    }

    // расширенный поиск
    public void searchlist_button(View view){

        // Search button handler: cat_id is cleared so the typed text chooses the places. fav keeps
        // its intent value, so on a favorites screen the favorite ids are still sent along with
        // the query.
        ConnectivityManager myConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = myConnMgr.getActiveNetworkInfo();

        cat_id = 0;
        // привязываем поле ввода
        EditText editText_search_id = findViewById(R.id.editText_search);

        // Empty text gives query "", and downloadOneUrl then sends no &s parameter.
        query = editText_search_id.getText().toString();

        if ((networkinfo != null) && (networkinfo.isConnected())) {
            new DownloadPageTask().execute("https://places-service.example/api/places");
        } else {
            Toast toast = Toast.makeText(this, "Нет интернета",
                    Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Runs on the main thread after each download and rebuilds the whole screen from the shared
     * arrays and XmlSum.
     */
    private void items_list(View view){

        // XmlSum comes only from the summary's sum element. Each download resets it to 0, so a
        // response without a sum, or a failed download, shows the empty screen.
        if(XmlSum == 0){
            setContentView(R.layout.activity_searchlist_empty);

        }else{

        // setContentView replaces the view tree, so the banner must be added again and the list
        // view looked up fresh.
        setContentView(R.layout.activity_searchlist);

        // Add banner in searchlist
        Ads.showBanner(this);

        // упаковываем данные в понятную для адаптера структуру
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(
                items_names.length);
        Map<String, Object> m;
        // Only slots with items_num 1 become rows. downloadOneUrl fills slots from 0 upward
        // without gaps, so row position k matches array slot k, which the click handler relies on.
        for (int i = 0; i < items_names.length; i++) {
            if(items_num[i]==1){
            m = new HashMap<String, Object>();

            m.put(ATTR_ITEMS_NAME, items_names[i]);
            m.put(ATTR_ITEMS_CONTENT, items_display_names[i]);
            m.put(ATTR_ITEMS_DISTANCE, items_distances[i]);
            // Every filled slot gets phone "" before parsing, so equals never sees null here. A
            // phone is appended to the category key, for example "cafe, 555".
            if(items_phones[i].equals("")){
                m.put(ATTR_ITEMS_CAT_KEY, items_cat_keys[i]);
            }else{
                m.put(ATTR_ITEMS_CAT_KEY, items_cat_keys[i]+", "+items_phones[i]);
            }
            data.add(m);
            }
        }
        // массив имен атрибутов, из которых будут читаться данные
        String[] from = { ATTR_ITEMS_NAME, ATTR_ITEMS_CONTENT, ATTR_ITEMS_DISTANCE, ATTR_ITEMS_CAT_KEY };

        // массив ID View-компонентов, в которые будут вставлять данные
        int[] to = { R.id.searchlist_row_name, R.id.searchlist_row_content, R.id.searchlist_row_distance,R.id.searchlist_row_cat_key };

        // создаем адаптер
         sAdapter = new SimpleAdapter(this, data, R.layout.searchlist_row,
                from, to);

        // определяем список и присваиваем ему адаптер
        listView_search_id = findViewById(R.id.listView_search_items);
        // The footer is added before setAdapter, which older platform versions require. Passing
        // false for selectable keeps taps on it from reaching onItemClick.
        footer = getLayoutInflater().inflate(R.layout.source_footer, null);
        listView_search_id.addFooterView(footer, null, false);
        listView_search_id.setAdapter(sAdapter);

        listView_search_id.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The tapped place is wrapped in one-element arrays so MapActivity receives the
                // same extra types as alltomap sends.
                intent_map = new Intent(SearchlistActivity.this, MapActivity.class);

                String[] items_name_one = new String[1];
                int[] items_num_one = new int[1];
                String[] items_osm_ids_one = new String[1];
                double[] items_lat_one = new double[1];
                double[] items_lon_one = new double[1];
                String[] items_display_names_one = new String[1];
                String[] items_distances_one = new String[1];
                String[] items_cat_keys_one = new String[1];
                String[] items_phones_one = new String[1];

                items_name_one[0] = items_names[position];
                items_num_one[0] = items_num[position];
                items_osm_ids_one[0] = items_osm_ids[position];
                items_lat_one[0] = items_lat[position];
                items_lon_one[0] = items_lon[position];
                items_display_names_one[0] =  items_display_names[position];
                items_distances_one[0] = items_distances[position];
                items_cat_keys_one[0] = items_cat_keys[position];
                items_phones_one[0] = items_phones[position];

                intent_map.putExtra(SEARCH_ITEM_NUM, items_num_one);
                intent_map.putExtra(SEARCH_ITEM_NAME, items_name_one);
                intent_map.putExtra(SEARCH_ITEM_OSM_ID, items_osm_ids_one);
                intent_map.putExtra(SEARCH_ITEM_LAT, items_lat_one);
                intent_map.putExtra(SEARCH_ITEM_LON, items_lon_one);
                intent_map.putExtra(SEARCH_ITEM_DISPLAY_NAME, items_display_names_one);
                intent_map.putExtra(SEARCH_ITEM_DISTANCE, items_distances_one);
                intent_map.putExtra(SEARCH_ITEM_CAT_KEY, items_cat_keys_one);
                intent_map.putExtra(SEARCH_ITEM_PHONE, items_phones_one);

                startActivity(intent_map);
            }
        });

        }
    }

    /**
     * Sends all 1300-slot arrays, empty slots included; items_num marks which slots hold places.
     * The menu action calls this with a null view.
     */
    public void alltomap(View view){

        intent_map = new Intent(SearchlistActivity.this, MapActivity.class);
        intent_map.putExtra(SEARCH_ITEM_NUM, items_num);
        intent_map.putExtra(SEARCH_ITEM_NAME, items_names);
        intent_map.putExtra(SEARCH_ITEM_OSM_ID, items_osm_ids);
        intent_map.putExtra(SEARCH_ITEM_LAT, items_lat);
        intent_map.putExtra(SEARCH_ITEM_LON, items_lon);
        intent_map.putExtra(SEARCH_ITEM_DISPLAY_NAME, items_display_names);
        intent_map.putExtra(SEARCH_ITEM_DISTANCE, items_distances);
        intent_map.putExtra(SEARCH_ITEM_CAT_KEY, items_cat_keys);
        intent_map.putExtra(SEARCH_ITEM_PHONE, items_phones);

        startActivity(intent_map);

    }

    /**
     * Runs on the AsyncTask worker thread and writes the shared fields that items_list later reads
     * on the main thread, so the two must not run at once.
     */
    private void downloadOneUrl(String myurl) throws IOException, Exception {
        InputStream inputstream = null;
        HttpURLConnection myurlConn = null;


        try {
            String Param = "";
            URL url = new URL(myurl);
            myurlConn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 100000 ms, that is 100 seconds.
            myurlConn.setReadTimeout(100000);
            myurlConn.setConnectTimeout(100000);
            myurlConn.setRequestMethod("POST");

            // Every download starts from fresh arrays, so places from an earlier search never
            // carry over. If the response is not 200, the arrays stay empty and the sum 0.
            XmlSum = 0;
            items_num = new int[1300];
            items_ids = new String[1300];
            items_names = new String[1300];
            items_phones = new String[1300];
            items_cat_keys = new String[1300];
            items_cat_names = new String[1300];
            items_display_names = new String[1300];
            items_distances = new String[1300];
            items_osm_ids = new String[1300];
            items_lat = new double[1300];
            items_lon = new double[1300];

            // The body starts with "&xml=1" and every parameter is appended with a leading &. For
            // example, category 4 with no GPS and no query gives xml, city_id, geo_type and
            // cat_id=4.
            Param = Param + "&xml=1";

            Resources res = getResources();

            if(!region_name.equals("")) {
                Param = Param + "&city_id=";
                Param = Param + URLEncoder.encode(region_id,"UTF-8");
            }else{
                Param = Param + "&city_id=";
                Param = Param + URLEncoder.encode(""+res.getInteger(R.integer.city_id),"UTF-8");
                Param = Param + "&geo_type=";
                Param = Param + URLEncoder.encode(res.getString(R.string.geo_type),"UTF-8");
            }

            if(cat_id > 0) {
                Param = Param + "&cat_id=";
                Param = Param + URLEncoder.encode("" + cat_id, "UTF-8");
            }

            // Coordinates are sent only when gpsLat is nonzero. gpsLng is not checked and goes
            // along with it.
            if((MainActivity.gpsLat!=0)){
                Param = Param + "&lat=";
                Param = Param + URLEncoder.encode("" + MainActivity.gpsLat, "UTF-8");
                Param = Param + "&lon=";
                Param = Param + URLEncoder.encode("" + MainActivity.gpsLng, "UTF-8");
            }

            // URL encoding turns the commas in favorites_ids into %2C.
            if(fav==1){
                Log.d("fav list", favorites_ids);
                Param = Param + "&favorites_ids=";
                Param = Param + URLEncoder.encode(favorites_ids, "UTF-8");
            }

            // если идет поиск places
            if (!"".equals(query)) {
                Log.d("Log", "act search");
                Param = Param + "&s=";
                Param = Param + URLEncoder.encode(query, "UTF-8");
            }

            Log.d("Log", Param);

            // The form-encoded body is written and closed before getResponseCode, which waits for
            // the reply.
            myurlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            myurlConn.setRequestProperty("charset", "utf-8");
            myurlConn.setUseCaches(false);
            myurlConn.setDoInput(true);
            myurlConn.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(myurlConn.getOutputStream());

            wr.write(Param);
            wr.flush();
            wr.close();


            int HttpResult =myurlConn.getResponseCode();
            if (HttpResult ==HttpURLConnection.HTTP_OK) {
                Log.d("xml","http_ok");
                inputstream = myurlConn.getInputStream();

                String expression = "";
                InputSource inputSrc = new InputSource(inputstream);
                XPath xpath = XPathFactory.newInstance().newXPath();

                // "//item" selects every item element anywhere in the document. The first one is
                // the summary and the rest are places.
                expression = "//item";


                NodeList nodes = (NodeList) xpath.evaluate(expression, inputSrc,
                        XPathConstants.NODESET);

                // перечисляем полученные узлы
                if (nodes != null && nodes.getLength() > 0) {
                    Log.d("My", "обработка, sum:"+nodes.getLength());
                    int i = 0;
                    int len = nodes.getLength();

                    while (i < len) {
                        Node node = nodes.item(i);
                        // In the summary item, title and next are matched but not read. A
                        // non-numeric sum makes parseInt throw NumberFormatException, which leaves
                        // this method past the IOException catch; doInBackground catches it, and
                        // onPostExecute still runs.
                        if(i == 0){
                            // the first item carries the summary, not a place
                            Node ch = node.getFirstChild();
                            while (ch != null) {
                                if ("title".equals(ch.getNodeName())) {
                                }
                                if ("next".equals(ch.getNodeName())) {
                                }
                                if ("sum".equals(ch.getNodeName())) {
                                    XmlSum = Integer.parseInt(ch.getTextContent());
                                }
                                ch = ch.getNextSibling();
                            }
                        }else{

                            // Place item i fills slot i-1, so the third item (i=2) fills slot 1.
                            // Lat and lon stay 0.0 when their elements are missing.
                            items_num[i-1] = 1;
                            items_phones[i-1] = "";

                            Log.d("Log items", ""+(i-1));
                            Node ch = node.getFirstChild();
                            while (ch != null) {

                                if ("id".equals(ch.getNodeName())) {
                                    items_ids[i-1] = ch.getTextContent();
                                }
                                if ("name".equals(ch.getNodeName())) {
                                    items_names[i-1] = ch.getTextContent();
                                }
                                if ("phone".equals(ch.getNodeName())) {
                                    items_phones[i-1] = ch.getTextContent();
                                }
                                if ("cat_key".equals(ch.getNodeName())) {
                                    items_cat_keys[i-1] = ch.getTextContent();
                                }
                                if ("cat_name".equals(ch.getNodeName())) {
                                    items_cat_names[i-1] = ch.getTextContent();
                                }
                                if ("display_name".equals(ch.getNodeName())) {
                                    items_display_names[i-1] = ch.getTextContent();
                                }
                                if ("lat".equals(ch.getNodeName())) {
                                    items_lat[i-1] = Double.valueOf(ch.getTextContent());
                                }
                                if ("lon".equals(ch.getNodeName())) {
                                    items_lon[i-1] = Double.valueOf(ch.getTextContent());
                                }
                                if ("distance".equals(ch.getNodeName())) {
                                    items_distances[i-1] = ch.getTextContent();
                                    // A distance of "-1" is shown as a blank.
                                    if("-1".equals(items_distances[i-1])) items_distances[i-1]="";
                                }
                                if ("osm_id".equals(ch.getNodeName())) {
                                    items_osm_ids[i-1] = ch.getTextContent();
                                }

                                ch = ch.getNextSibling();
                            }


                        }i++;
                    }
                }



            } else {
                Param = myurlConn.getResponseMessage() + " . " + "Error Code : " + HttpResult;

            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputstream != null) {
                inputstream.close();
            }
            if (myurlConn != null) {
                myurlConn.disconnect();
            }
        }


    }




    /**
     * doInBackground runs downloadOneUrl off the main thread and returns null. onPostExecute
     * ignores that result and reads the fields the download filled.
     */
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {
        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            // urls comes from the execute() call: urls[0] is the url.
            try {
                downloadOneUrl(urls[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        // onPostExecute displays the results of the doInBackground().
        @Override
        protected void onPostExecute(List<String> result) {

            // Called only after the download finished, so the list and the empty/non-empty choice
            // reflect the new reply.
            items_list(null);
            Log.d("Log", "List items");
        }
    }



}
