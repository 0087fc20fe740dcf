package fi.ixraro.tankkauscom;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen listing the user's vehicles, loaded from cached JSON when present, otherwise downloaded
 * with the saved login.
 */
public class mycars extends AppCompatActivity{

    SharedPreferences sp; // Shared preferences for user settings (login information)
    SharedPreferences spUsersVehiclesJson; // Shared preferences for saving vehicle list JSON data
    private ProgressDialog pDialog;
    ListView lv;
    private String jsonData = "";
    /**
     * Static, so every instance and every task reads the credentials loaded by the latest
     * onCreate.
     */
    private static String USER_NAME;
    private static String PASSWORD;

    // JSON node names
    private static final String TAG_CARDATA = "UsersCars";
    private static final String TAG_CAR = "Car";

    private static final String TAG_CAR_ID= "id";
    private static final String TAG_CAR_NAME= "name";
    private static final String TAG_CAR_REGNO = "register_plate";
    private static final String TAG_CAR_CONSUMPTION = "consumption";
    private static final String TAG_CAR_ODO = "odo";
    private static final String TAG_CAR_MANUFACTURER = "manufacturer";
    private static final String TAG_CAR_TYPE = "car_type";

    // Array list for listview
    ArrayList<HashMap<String, String>> myCarsList;

    JSONArray myCars = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycars);

        // Locate toolbar, link with it and show only title and back button
        Toolbar myCarsToolbar = (Toolbar) findViewById(R.id.myCarsToolbar);
        setSupportActionBar(myCarsToolbar);
        getSupportActionBar().setTitle(R.string.mycars_title);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        ab.setDisplayHomeAsUpEnabled(true);
        lv = (ListView) findViewById(R.id.CarListView);

        // Same "loginSaved" file that the settings screen writes "username" and "password" into.
        sp = getApplicationContext().getSharedPreferences("loginSaved", Context.MODE_PRIVATE);

        // Get user login data from SharedPreferences, default data from string file
        USER_NAME = sp.getString("username", getString(R.string.login_account));
        PASSWORD = sp.getString("password", getString(R.string.login_password));

        myCarsList = new ArrayList<>();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Check and open vehicle lists JSON data if available or download new if not
        spUsersVehiclesJson = getApplicationContext().getSharedPreferences("UsersVehiclesJsonData", Context.MODE_PRIVATE);
        // Once the "jsonString" key exists the list always comes from that cache and no download
        // is made.
        if (!spUsersVehiclesJson.contains("jsonString")) {
            new getVehicles().execute();
        } else {
            jsonData = spUsersVehiclesJson.getString("jsonString", "");
            new fillMyCarsList().execute();
        }
    }

    /**
     * Parses jsonData into myCarsList off the UI thread and binds the list in onPostExecute. It
     * runs on every onStart, which is why it starts a new list.
     */
    private class fillMyCarsList extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // A new list, to avoid duplicates. The one that the ListView shows is not changed off
            // the UI thread.
            myCarsList = new ArrayList<>();

            if (jsonData != null) {

                try {
                    // An empty string, which the cache read falls back to, fails parsing here and
                    // leaves the list empty.
                    JSONObject jsonObj = new JSONObject(jsonData);

                    // Getting JSON Array node
                    myCars = jsonObj.getJSONArray(TAG_CARDATA);

                    // looping through all car data
                    for (int i = 0; i < myCars.length(); i++) {

                        JSONObject c = myCars.getJSONObject(i);
                        // Expected shape: {"UsersCars":[{"Car":{"id":..., "name":..., ...}},
                        // ...]}, one "Car" object per array element.
                        JSONObject car = c.getJSONObject(TAG_CAR);

                        // car id, name, regno, consumption, odometer, manufacturer and model
                        String id = car.getString(TAG_CAR_ID);
                        // getString throws when a key is missing, which ends the loop. Cars parsed
                        // before that one stay in the list.
                        String name = car.getString(TAG_CAR_NAME);
                        String regno = car.getString(TAG_CAR_REGNO);
                        String consumption = car.getString(TAG_CAR_CONSUMPTION);
                        String km = car.getString(TAG_CAR_ODO);
                        String manufacturer = car.getString(TAG_CAR_MANUFACTURER);
                        String model = car.getString(TAG_CAR_TYPE);

                        // tmp hash map for single car data
                        HashMap<String, String> carData = new HashMap<>();

                        // adding each child node to HashMap key => value
                        carData.put("car_id", id);
                        carData.put("car_name", name);
                        // Display variants are built here. Plate ABC-123 becomes "(ABC-123)", and
                        // manufacturer M with type T becomes "M T".
                        carData.put("car_regno_long", "(" + regno + ")");
                        carData.put("car_regno", regno);
                        carData.put("car_consumption", consumption);
                        carData.put("car_km", km);
                        carData.put("car_manufacturer_model", manufacturer + " " + model);
                        carData.put("car_manufacturer", manufacturer);
                        carData.put("car_model", model);

                        // adding car data to list
                        myCarsList.add(carData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Add empty error to list if there is no data received
                HashMap<String, String> carData = new HashMap<>();

                // This placeholder has no car_manufacturer_model key, so SimpleAdapter shows that
                // field empty.
                carData.put("car_id", "0");
                carData.put("car_name", "No stations found");
                carData.put("car_regno_long", " ");
                carData.put("car_regno", " ");
                carData.put("car_consumption", " ");
                carData.put("car_km", "0");

                myCarsList.add(carData);

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Keys and view ids pair up by position, so both arrays must keep the same order and
            // length. car_id, car_regno, car_manufacturer and car_model are stored but not shown
            // here.
            ListAdapter adapter = new SimpleAdapter(
                    mycars.this, myCarsList,
                    R.layout.mycars_list_item, new String[]{
                    "car_name",
                    "car_regno_long",
                    "car_consumption",
                    "car_km",
                    "car_manufacturer_model"
            }, new int[]{
                    R.id.name,
                    R.id.regno,
                    R.id.consumption,
                    R.id.driven,
                    R.id.manufacturer_model
            });


            lv.setAdapter(adapter);
        }

    }

    // Class to download the vehicle list using the saved login and password
    public class getVehicles extends AsyncTask<String, String, String> {

        HttpURLConnection urlConnection;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(mycars.this);
            pDialog.setMessage("Please wait, getting vehicle list...");
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected String doInBackground(String... args) {

            // read JSON and convert to string
            downloadJson downloadData = new downloadJson();


            // The full address is the two resource strings joined with nothing in between.
            String urlText = getString(R.string.service_url) + getString(R.string.users_cars_url);

            downloadData.setServerURL(urlText);
            downloadData.setUsername(USER_NAME);
            downloadData.setPassword(PASSWORD);
            return downloadData.getJSON();
        }

        @Override
        protected void onPostExecute(String result) {

            if (pDialog.isShowing())
                pDialog.dismiss();

            // jsonData must be set before fillMyCarsList starts, because its background step reads
            // this field.
            jsonData = result;

            // display list of vehicles
            new fillMyCarsList().execute();
        }
    }
}
