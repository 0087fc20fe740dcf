package fi.ixraro.tankkauscom;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start screen: shows nearby stations, caching the station JSON for five minutes. It also caches
 * fuel types and the user's vehicles for other screens.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout;

    private static String baseURL = "";
    /**
     * Static, so the values outlive activity recreation within the process. getData reads them on
     * its background thread.
     */
    private static double latitude = 0;
    private static double longitude = 0;
    /**
     * Filled in onCreate from the "loginSaved" preferences, with string resources as defaults, and
     * sent with every download.
     */
    private static String USER_NAME = "";
    private static String PASSWORD = "";
    /**
     * Reassigned on each parse; only the latest parsed array is kept.
     */
    JSONArray stations = null;
    ArrayList<HashMap<String, String>> stationList;
    ListView lv;
    String loginString;
    String passwordString;
    SharedPreferences sp;
    SharedPreferences spStationJson;
    SharedPreferences spFuelTypesJson;
    SharedPreferences spUsersVehiclesJson;
    SharedPreferences spCoordinates;
    protected GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Identifies this request in the permission result callback.
     */
    private static final int MY_PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 1;
    protected static String TAG = "MainActivity";
    protected Location LastLocation;
    private ProgressDialog pDialog;
    /**
     * Client for the App Indexing API.
     */
    private GoogleApiClient client;

    // JSON Node names
    private static final String TAG_STATIONDATA = "StationData";
    private static final String TAG_STATION = "Station";
    private static final String TAG_STATION_ID = "id";
    private static final String TAG_STATION_NAME = "name";
    private static final String TAG_STATION_ADDRESS = "address";
    private static final String TAG_STATION_LATITUDE = "latitude";
    private static final String TAG_STATION_LONGITUDE = "longitude";
    private static final String TAG_STATION_DISTANCE = "distance";
    private static final String TAG_CHAIN = "Chain";
    private static final String TAG_CHAIN_ID = "id";
    private static final String TAG_CHAIN_LOGO = "logo";
    private static final String TAG_CHAIN_NAME = "name";
    private static final String TAG_CHAIN_URL = "url";
    private static final String TAG_COUNTRY = "Country";
    private static final String TAG_COUNTRY_ID = "id";
    private static final String TAG_COUNTRY_NAME = "name";
    private static final String TAG_COUNTRY_NAME_SHORT = "name_short";
    private static final String TAG_FUELPRICES = "fuelPrices";
    private static final String TAG_FUELPRICE_NAME = "name";
    private static final String TAG_FUELPRICE_price = "price";
    private static final String TAG_MUNICIPALITY = "Municipality";
    private static final String TAG_MUNICIPALITY_ID = "id";
    private static final String TAG_MUNICIPALITY_NAME = "name";

    private static final String TAG_STATIONTYPE = "StationType";
    private static final String TAG_STATIONTYPE_ID = "id";
    private static final String TAG_STATIONTYPE_NAME = "name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Check saved preferences
        spStationJson = getApplicationContext().getSharedPreferences("jsonData", Context.MODE_PRIVATE);
        // Seeds the keys only when either is missing. Timestamp 0 forces a fetch on the next
        // connection. Passing null to putString removes "jsonString", so this check runs again on
        // every start until a successful fetch stores data.
        if (!(spStationJson.contains("jsonString") && spStationJson.contains("timestamp"))) {
            SharedPreferences.Editor StationJsonEditor = spStationJson.edit();
            StationJsonEditor.putString("jsonString", null);
            StationJsonEditor.putLong("timestamp", 0);
            StationJsonEditor.commit();
        }


        swipeRefreshLayout=(SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Only the path; getData appends the latitude/longitude query on each fetch.
        baseURL = getString(R.string.service_url) + getString(R.string.stations_url);
        stationList = new ArrayList<>();
        lv = (ListView) findViewById(R.id.StationList);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Send intent and data to station info activity
                Intent stationIntent = new Intent(view.getContext(), stationdetails.class);
                // These keys must match the ones put in fillStationList. A fuel missing for a
                // station gives a null extra.
                stationIntent.putExtra("stationID", stationList.get(position).get("station_id"));
                stationIntent.putExtra("stationName", stationList.get(position).get("station_name"));
                stationIntent.putExtra("stationAddressShort", stationList.get(position).get("station_address_short"));
                stationIntent.putExtra("chainName", stationList.get(position).get("chain_name"));
                stationIntent.putExtra("chainLogo", stationList.get(position).get("chain_logo"));
                stationIntent.putExtra("stationType", stationList.get(position).get("station_type_name"));
                stationIntent.putExtra("stationMunicipality", stationList.get(position).get("municipality_name"));
                stationIntent.putExtra("fuel95e10", stationList.get(position).get("95E10"));
                stationIntent.putExtra("fuel98e5", stationList.get(position).get("98E05"));
                stationIntent.putExtra("fueldiesel", stationList.get(position).get("Diesel"));
                startActivity(stationIntent);
            }
        });

        // Check for location permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The request is made only when no rationale is due. Otherwise nothing is asked for
            // and location stays unavailable until granted elsewhere.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String []{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
            }
        }

        // Must run before onStart connects the client. It also builds mLocationRequest, which
        // getLocation needs.
        buildGoogleApiClient();

        sp = getApplicationContext().getSharedPreferences("loginSaved", Context.MODE_PRIVATE);
        USER_NAME = sp.getString("username", getString(R.string.login_account));
        PASSWORD = sp.getString("password", getString(R.string.login_password));

        // Client for the App Indexing API
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Open settings view
        if (id == R.id.action_settings) {
            // Send intent and data to settings activity
            Intent SettingsIntent = new Intent(this, settings.class);
            startActivity(SettingsIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_insert_fill) {
            // Open InsertFill view
            Intent InsertFillIntent = new Intent(this, InsertFill.class);
            startActivity(InsertFillIntent);
        } else if (id == R.id.nav_mycars) {
            Intent MyCarsIntent = new Intent(this, mycars.class);
            startActivity(MyCarsIntent);
        } else if (id == R.id.nav_manage) {
            // Send intent and data to settings activity
            Intent SettingsIntent = new Intent(this, settings.class);
            startActivity(SettingsIntent);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        client.connect();
        // Connecting leads to onConnected, which is where the station list is loaded or fetched.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // disconnect the mGoogleApiClient if application is disconnected
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        client.disconnect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        // Check if last update is older than 5 min
        Long currentTimeStamp = System.currentTimeMillis();
        Long LastUpdated;
        int timeDifference = 300000;
        spStationJson = getApplicationContext().getSharedPreferences("jsonData", Context.MODE_PRIVATE);
        // A missing timestamp defaults to ten minutes ago, so it always counts as stale. onCreate
        // normally seeds 0 anyway, which makes the first connection fetch. Example: data saved at
        // 12:00:00 is reused at 12:04 (240000 ms), and refetched at 12:06 (360000 ms).
        LastUpdated = spStationJson.getLong("timestamp", currentTimeStamp - 600000);

        // Strictly greater, so data exactly 300000 ms old is still served from the cache.
        if (currentTimeStamp - LastUpdated > timeDifference) {

            // Check for location permission
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Without the permission the fetch below still runs, using whatever the static
                // coordinates already hold (0 on a fresh process).
                getLocation();
            }
            executeDataFetch();
        } else {
            new fillStationList().execute();
        }
    }

    /**
     * Requires a connected mGoogleApiClient and the fine location permission. Callers check the
     * permission first.
     */
    private void getLocation() {
        LastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if (LastLocation != null) {
            latitude = LastLocation.getLatitude();
            longitude = LastLocation.getLongitude();
        } else {
            // Updates go to onLocationChanged of this activity. This call still returns with the
            // fallback coordinates.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            Toast.makeText(this, getString(R.string.no_location_detected), Toast.LENGTH_LONG).show();
            // Fallback coordinates when no location is available
            latitude = Double.parseDouble(getString(R.string.latitude));
            longitude = Double.parseDouble(getString(R.string.longitude));
        }

        // SAVE COORDINATES TO SHARED PREFERENCES
        spCoordinates = getApplicationContext().getSharedPreferences("coordinates", Context.MODE_PRIVATE);
        SharedPreferences.Editor CoordinateEditor = spCoordinates.edit();
        CoordinateEditor.putString("latitude", String.valueOf(latitude));
        CoordinateEditor.putString("longitude", String.valueOf(longitude));
        CoordinateEditor.commit();
    }

    /**
     * Network state is checked once. An offline start falls back to the cached JSON.
     */
    private void executeDataFetch() {
        // Connect with internet to get data
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Offline, the cached list is shown whatever its age.
        if (networkInfo != null && networkInfo.isConnected()) {

            // Get new station data from server
            new getData().execute();
            new getFuelTypesJson().execute();
            new getUsersVehiclesJson().execute();

        } else {
            // Get old data from shared prefereces if there's one
            new fillStationList().execute();
        }
    }

    /**
     * Puts station data to hashmap
     */
    private class fillStationList extends AsyncTask<Void, Void, Void> {

        private String jsonData = null;
        /**
         * The new rows. The list that the ListView shows is replaced only in onPostExecute, on the
         * UI thread.
         */
        private ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        /**
         * Builds one map per station from the saved JSON. onPostExecute binds them to the list.
         */
        @Override
        protected Void doInBackground(Void... arg0) {

            // Get jsonData from shared preferences
            spStationJson = getApplicationContext().getSharedPreferences("jsonData", Context.MODE_PRIVATE);
            // Null when nothing has been saved yet, which leads to the single placeholder row
            // below.
            jsonData = spStationJson.getString("jsonString", null);

            if (jsonData != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonData);

                    // Getting Array of Stations
                    stations = jsonObj.getJSONArray(TAG_STATIONDATA);

                    // Looping through All Stations
                    for (int i = 0; i < stations.length(); i++) {

                        // Get single key element
                        JSONObject c = stations.getJSONObject(i);


                        // Get Station nested object from key element
                        JSONObject station = c.getJSONObject(TAG_STATION);

                        // Now we can get data from Station object
                        String id = station.getString(TAG_STATION_ID);
                        String name = station.getString(TAG_STATION_NAME);
                        String address = station.getString(TAG_STATION_ADDRESS);
                        String latitude = station.getString(TAG_STATION_LATITUDE);
                        String longitude = station.getString(TAG_STATION_LONGITUDE);
                        String distance = station.getString(TAG_STATION_DISTANCE);

                        // Get Chain object from key element
                        JSONObject chain = c.getJSONObject(TAG_CHAIN);

                        // Now we can get data from Chain object
                        String ID = chain.getString(TAG_CHAIN_ID);
                        String chain_logo = chain.getString(TAG_CHAIN_LOGO);
                        String chain_name = chain.getString(TAG_CHAIN_NAME);
                        String url = chain.getString(TAG_CHAIN_URL);

                        // Get Country object from key element
                        JSONObject country = c.getJSONObject(TAG_COUNTRY);

                        // Now we can get data from country object
                        String country_id = country.getString(TAG_COUNTRY_ID);
                        String country_name = country.getString(TAG_COUNTRY_NAME);
                        String country_name_short = country.getString(TAG_COUNTRY_NAME_SHORT);

                        // Get Municipality object from key element
                        JSONObject municipality = c.getJSONObject(TAG_MUNICIPALITY);

                        // Now we can get data from municipality object
                        String municipality_id = municipality.getString(TAG_MUNICIPALITY_ID);
                        String municipality_name = municipality.getString(TAG_MUNICIPALITY_NAME);

                        // Get StationType object from key element
                        JSONObject stationtype = c.getJSONObject(TAG_STATIONTYPE);

                        // Now we can get data from stationtype object
                        String stationtype_id = stationtype.getString(TAG_STATIONTYPE_ID);
                        String stationtype_name = stationtype.getString(TAG_STATIONTYPE_NAME);

                        // Creating new HashMap
                        HashMap<String, String> stationData = new HashMap<>();

                        // Get Fuelprices object from key element
                        JSONArray fuelprices = c.getJSONArray(TAG_FUELPRICES);

                        // get single fuelprice in a loop
                        for (int fpl = 0; fpl < fuelprices.length(); fpl++) {
                            JSONObject fp = fuelprices.getJSONObject(fpl);
                            String fuelprices_name = fp.getString(TAG_FUELPRICE_NAME);
                            String fuelprices_price = fp.getString(TAG_FUELPRICE_price);

                            // Fuel names from the JSON become map keys as they are. Only "95E10",
                            // "98E05" and "Diesel" are bound by the adapter and sent to the
                            // details screen. The fixed keys are put afterwards, so they win over
                            // any fuel with the same name.
                            stationData.put(fuelprices_name, fuelprices_price);
                        }

                        // add StationData single values to hashmap key => value
                        stationData.put("station_id", id);
                        stationData.put("station_name", name);
                        // Wrapped for display, e.g. "Main St 1" becomes "(Main St 1)". The raw
                        // value goes to station_address_short, which the list and details screen
                        // use.
                        stationData.put("station_address", '(' + address + ')');
                        stationData.put("station_address_short", address);
                        // The unit is appended as text, e.g. "2.3" becomes "2.3km".
                        stationData.put("station_distance", distance + "km");
                        stationData.put("chain_name", chain_name);
                        stationData.put("chain_logo", chain_logo);
                        stationData.put("municipality_name", municipality_name);
                        stationData.put("station_type_name", stationtype_name);

                        // adding stationData to the new rows
                        rows.add(stationData);
                    }
                } catch(JSONException e) {
                    Log.e("stationsException_2", "kukkuu");
                    Log.e("stationDataException", jsonData);
                    Log.e("stationsException", e.getMessage());
                    e.printStackTrace();
                }

            } else {
                // no data was received from server
                // creating new HashMap
                HashMap<String, String> stationData = new HashMap<>();

                // add StationData single values to hashmap key => value
                stationData.put("station_id", "0");
                stationData.put("station_name", "No stations found");
                stationData.put("station_address", " ");
                stationData.put("station_address_short", " ");
                stationData.put("station_distance", " ");
                stationData.put("chain_name", " ");
                stationData.put("chain_logo", "generic_station_logo");

                // adding stationData to the new rows
                rows.add(stationData);

                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Updating parsed JSON data into ListView
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            stationList = rows;
            // Ends a pull to refresh, whichever way the download went.
            swipeRefreshLayout.setRefreshing(false);
            // The key array and the view id array are paired by position and must keep the same
            // length and order.
            ListAdapter adapter = new SimpleAdapter(
                    MainActivity.this, stationList,
                    R.layout.list_item, new String[]{"station_name", "station_address_short", "chain_name", "95E10", "98E05", "Diesel", "station_distance"},
                    new int[]{R.id.name, R.id.address, R.id.chain, R.id.fuel95e10, R.id.fuel98e5, R.id.fueldiesel, R.id.distance});

            lv.setAdapter(adapter);
        }

    }
    /**
     * Getting station data from api
     */
    public class getData extends AsyncTask<String, String, String> {

        /**
         * Not assigned here; downloadJson handles the connection.
         */
        HttpURLConnection urlConnection;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(MainActivity.this);
            pDialog.setMessage(getString(R.string.loading_station_list));
            // Cancelling only hides the dialog; the download keeps running.
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // Get JSON text data from server
            downloadJson downloadData = new downloadJson();
            // Set the correct url
            String urlText = baseURL + "?latitude=" + latitude + "&longitude=" + longitude;
            downloadData.setServerURL(urlText);
            downloadData.setUsername(USER_NAME);
            downloadData.setPassword(PASSWORD);

            return downloadData.getJSON();

        }

        @Override
        protected void onPostExecute(String result) {

            // A null result means the download failed. The cached JSON and its timestamp are then
            // left as they were.
            if (result != null) {

                // This receipt time drives the five-minute freshness check in onConnected.
                Long jsonTimeStamp = System.currentTimeMillis();

                // Save json data to shared preferences
                spStationJson = getApplicationContext().getSharedPreferences("jsonData", Context.MODE_PRIVATE);
                SharedPreferences.Editor StationJsonEditor = spStationJson.edit();
                StationJsonEditor.putString("jsonString", result);
                StationJsonEditor.putLong("timestamp", jsonTimeStamp);
                StationJsonEditor.commit();

            } else {
                Log.e("stations_list", "Station list data recovery failed");
            }

            // The list is rebuilt from preferences rather than from result, so a failed download
            // shows the cached list or the no-stations row. commit() writes synchronously, so the
            // new JSON is in place before the task reads it.
            new fillStationList().execute();

            // Dismissing progress dialog
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }
    /**
     * Getting fuel types from api
     */
    public class getFuelTypesJson extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            // Get JSON text data from server
            downloadJson downloadData = new downloadJson();
            // Set the correct url
            String urlText = getString(R.string.service_url) + getString(R.string.fuel_types_url);
            downloadData.setServerURL(urlText);
            downloadData.setUsername(USER_NAME);
            downloadData.setPassword(PASSWORD);

            return downloadData.getJSON();

        }

        @Override
        protected void onPostExecute(String result) {

            // A failed download (null) leaves the cached JSON as it was.
            if (result == null) {
                return;
            }
            // Save json data to shared preferences
            spFuelTypesJson = getApplicationContext().getSharedPreferences("FuelTypesJsonData", Context.MODE_PRIVATE);
            SharedPreferences.Editor FuelTypesEditor = spFuelTypesJson.edit();
            FuelTypesEditor.putString("jsonString", result);
            FuelTypesEditor.commit();

        }
    }
    /**
     * Getting user's vehicles from api
     */
    public class getUsersVehiclesJson extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            // Get JSON text data from server
            downloadJson downloadData = new downloadJson();
            // Set the correct url
            String urlText = getString(R.string.service_url) + getString(R.string.users_cars_url);
            downloadData.setServerURL(urlText);
            downloadData.setUsername(USER_NAME);
            downloadData.setPassword(PASSWORD);

            return downloadData.getJSON();

        }

        @Override
        protected void onPostExecute(String result) {

            // A failed download (null) leaves the cached JSON as it was.
            if (result == null) {
                return;
            }
            // Save json data to shared preferences
            spUsersVehiclesJson = getApplicationContext().getSharedPreferences("UsersVehiclesJsonData", Context.MODE_PRIVATE);
            SharedPreferences.Editor UsersVehiclesEditor = spUsersVehiclesJson.edit();
            UsersVehiclesEditor.putString("jsonString", result);
            UsersVehiclesEditor.commit();

        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
        // onConnectionFailed.
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    /*
     * Called by Play services if the connection to GoogleApiClient drops.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection suspended");
    }

    // stop location updates and disconnect the mGoogleApiClient when paused
    @Override
    protected void onPause() {
        super.onPause();
        if (mGoogleApiClient.isConnected()) {
            // Updates are removed while still connected, since removal goes through the client.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    // connect the mGoogleApiClient again when resumed; onConnected then loads the list
    @Override
    protected void onResume() {
        super.onResume();
        mGoogleApiClient.connect();
    }


    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Location client whose connection callbacks (this activity) trigger the data load.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
       createLocationRequest();
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Updates every 10 s, accepted as often as every 5 s, at high accuracy.
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onRefresh() {
        // Check for location permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getLocation();
        }
        executeDataFetch();
    }
}
