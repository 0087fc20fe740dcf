package fi.ixraro.tankkauscom;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

/**
 * Shows one station passed in the intent extras and lets the user post edited fuel prices.
 */
public class stationdetails extends AppCompatActivity {

    /**
     * Static fields are shared by all instances. sendPriceData reads them at send time.
     */
    private static String stationID;

    private static String USER_NAME = "";
    private static String PASSWORD = "";
    private static String priceUpdateString = "";

    SharedPreferences sp; // SharedPreferences for saving user login data

    protected TextView stationNameText;
    protected TextView stationAddressText;
    protected ImageView stationLogo;
    protected TextView fuel95e10;
    protected TextView fuel98e5;
    protected TextView fueldiesel;

    protected Button sendPriceUpdate;

    private ProgressDialog pDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stationdetails);

        // Locate toolbar, link with it and show only title and back button
        Toolbar myStationDetailsToolbar = (Toolbar) findViewById(R.id.stationDetailsToolbar);
        setSupportActionBar(myStationDetailsToolbar);
        getSupportActionBar().setTitle(R.string.station_details_title);
        ActionBar abStationDetails = getSupportActionBar();
        abStationDetails.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        abStationDetails.setDisplayHomeAsUpEnabled(true);

        // Get info data for the station from the calling activity
        Bundle extras = getIntent().getExtras();
        stationID = extras.getString("stationID");

        // Prepare logo image based on station chain logo name
        Log.d("Testing", "Checkpoint 1"); // Test location check
        // Remove link from chain logo, replace .png(jpg/gif) with nothing
        String chainLogoString = extras.getString("chainLogo").replace("/img/station_logos/","").replace(".png","").replace(".jpg", "").replace(".gif", "");
        String chainURI = "@drawable/"+chainLogoString ;
        // getIdentifier returns 0 when no drawable has that name.
        int imageResource = getResources().getIdentifier(chainURI, null, getPackageName());

        // Set logo image
        stationLogo = (ImageView) findViewById(R.id.chainLogo);
        stationLogo.setImageResource(imageResource);

        // Set station name and address
        stationNameText = (TextView) findViewById(R.id.stationName);
        // append keeps any text the layout already holds and adds the name after it.
        stationNameText.append(extras.getString("stationName"));

        stationAddressText = (TextView) findViewById(R.id.stationAddress);
        // Short address and municipality are shown on two lines.
        String stationAddressString = extras.getString("stationAddressShort") + "\n" + extras.getString("stationMunicipality");
        stationAddressText.append(stationAddressString);

        // Set fuel price information from the extras
        fuel95e10 = (TextView) findViewById(R.id.fuel95e10);
        fuel98e5 = (TextView) findViewById(R.id.fuel98e5);
        fueldiesel = (TextView) findViewById(R.id.fueldiesel);

        fuel95e10.setText(extras.getString("fuel95e10"));
        fuel98e5.setText(extras.getString("fuel98e5"));
        fueldiesel.setText(extras.getString("fueldiesel"));

        // Get user login data from SharedPreferences, default data from string file if not found
        sp = getApplicationContext().getSharedPreferences("loginSaved", Context.MODE_PRIVATE);
        // Falls back to the string resources, not to the literals the settings screen shows.
        USER_NAME = sp.getString("username", getString(R.string.login_account));
        PASSWORD = sp.getString("password", getString(R.string.login_password));
    }

    // On sendPriceUpdate click, build post string from values and start upload asynctask
    public void sendPriceUpdate(View view) {

        fuel95e10 = (TextView) findViewById(R.id.fuel95e10);
        fuel98e5 = (TextView) findViewById(R.id.fuel98e5);
        fueldiesel = (TextView) findViewById(R.id.fueldiesel);

        // Price fields are sent as typed. An empty field is sent as 0, so all three keys are
        // always present.
        String fuel95price = fuel95e10.getText().toString();
        String fuel98price = fuel98e5.getText().toString();
        String fuelDieselprice = fueldiesel.getText().toString();

        // build string with station ID
        priceUpdateString = "station_id=" + stationID ;

        // add values first break
        if (!fuel95price.isEmpty()) {
            priceUpdateString += "&fuel95=" + fuel95price ;
        } else {
            priceUpdateString += "&fuel95=0";
        }

        // add values second break
        if (!fuel98price.isEmpty()) {
            priceUpdateString += "&fuel98=" + fuel98price;
        } else {
            priceUpdateString += "&fuel98=0";
        }

        // add values third break
        if (!fuelDieselprice.isEmpty()) {
            priceUpdateString += "&fueldiesel=" + fuelDieselprice;
        } else {
            priceUpdateString += "&fueldiesel=0";
        }

        // priceUpdateString must be complete before the task starts, because the task reads it
        // from its background thread. Example: station 12 with only 95 set to 1.599 gives
        // "station_id=12&fuel95=1.599&fuel98=0&fueldiesel=0".
        new sendPriceData().execute();

        // Disable send button after sending data
        sendPriceUpdate = (Button) findViewById(R.id.sendPriceUpdate);

        // Only a failed send enables the button again, so each screen instance sends once.
        if (sendPriceUpdate.isEnabled()){
            sendPriceUpdate.setEnabled(false);
        }
    }

    /**
     * Posts priceUpdateString to the add-prices address with the saved login.
     */
    public class sendPriceData extends AsyncTask<String, String, String> {

        HttpURLConnection urlConnection;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(stationdetails.this);
            pDialog.setMessage("Sending prices...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            StringBuilder result = new StringBuilder();

            try {
                // Authenticate user, using username and password given on settings screen
                Authenticator.setDefault(new Authenticator() {
                    // Authenticator.setDefault is process-wide. These credentials answer
                    // authentication challenges for every HttpURLConnection in the app.
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(USER_NAME , PASSWORD.toCharArray());
                    }
                });

                // create the url for posting station prices
                String urlText = getString(R.string.service_url) + getString(R.string.add_prices_url);
                URL url = new URL(urlText);

                urlConnection = (HttpURLConnection) url.openConnection();

                // Read timeout is 10 s and connect timeout is 15 s. Either one throws, which lands
                // in the catch below.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                // Required before the request body can be written through getOutputStream.
                urlConnection.setDoOutput(true);

                urlConnection.connect();

                // Send string data with prices to server
                urlConnection.getOutputStream().write(priceUpdateString.getBytes());

                // Receive results from input stream
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String line;

                // Response lines are joined without separators. onPostExecute only tells a failure
                // (null) apart.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (pDialog.isShowing())
                    pDialog.dismiss();
                return null;
            } finally {
                // Disconnect connection and end try
                urlConnection.disconnect();
            }
            return result.toString();
        }
        @Override
        protected void onPostExecute(String result) {

            // isShowing is checked because the catch block may already have dismissed the dialog.
            if (pDialog.isShowing())
                pDialog.dismiss();

            if (result == null) {
                Toast.makeText(stationdetails.this, getString(R.string.sending_failed), Toast.LENGTH_LONG).show();
                sendPriceUpdate.setEnabled(true);
            }
        }
    }
}
