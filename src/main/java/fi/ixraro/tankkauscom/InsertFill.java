/*
 * Shows a form for recording a fuel fill. It fills the car, station and fuel-type spinners from
 * JSON cached in SharedPreferences, then posts the entered fill to the service with the saved
 * login. onStart clears the six parallel label and ID lists, binds each label list to an adapter,
 * and runs processFromDataJson, whose onPostExecute refreshes the adapters. The send button maps
 * each spinner position to the ID at the same index, derives a missing total or per-litre price,
 * builds a form-encoded body in sendFillString and runs sendFillData. App indexing starts in
 * onStart and ends in onStop on the same client.
 */
package fi.ixraro.tankkauscom;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsertFill extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
	/**
	 * Parallel lists: the label at index i in each spinner list belongs to the ID at index i in
	 * its ID list. Both are appended together in processFromDataJson and cleared together in
	 * onStart.
	 */
	List<String> myCarSpinner 		= new ArrayList<>();
	List<String> myCarSpinnerID 	= new ArrayList<>();
	List<String> stationsSpinner 	= new ArrayList<>();
	List<String> stationsSpinnerID 	= new ArrayList<>();
	List<String> fuelsSpinner 		= new ArrayList<>();
	List<String> fuelsSpinnerID 	= new ArrayList<>();
	private GoogleApiClient client;

	private ProgressDialog pDialog;
	private String jsonData = "";
	/**
	 * Raw cached JSON strings, replaced only when their preference key exists.
	 */
	private String UsersVehicles = "";
	private String FuelTypes = "";
	private String FuelStations = "";

	ArrayList<HashMap<String, String>> myCarsList;

	JSONObject myCars = null;
	JSONArray formData = null;

//	VEHICLES:
	private static final String TAG_CARDATA 		= "UsersCars";
	/**
	 * Key names in the cached car JSON: each entry of UsersCars holds a Car object with these
	 * fields.
	 */
	private static final String TAG_CAR 			= "Car";
	private static final String TAG_CAR_ID 			= "id";
	private static final String TAG_CAR_NAME 		= "name";
	private static final String TAG_CAR_REGNO 		= "register_plate";
	private static final String TAG_CAR_CONSUMPTION = "consumption";

//	STATIONS:
	private static final String TAG_STATIONDATA 	= "StationData";
	/**
	 * Each StationData entry holds a Station object and a sibling Chain object, and the spinner
	 * label joins the chain name, station name and distance.
	 */
	private static final String TAG_STATION 		= "Station";
	private static final String TAG_STATION_ID 		= "id";
	private static final String TAG_STATION_NAME 	= "name";
	private static final String TAG_STATION_DISTANCE= "distance";

	private static final String TAG_CHAIN 			= "Chain";
	private static final String TAG_CHAIN_ID 		= "id";
	private static final String TAG_CHAIN_NAME 		= "name";

//	FUEL TYPES:
	private static final String TAG_FUELDATA 		= "FuelTypes";
	/**
	 * Each FuelTypes entry holds a FuelType object; only its name and id reach the spinner lists.
	 */
	private static final String TAG_FUEL 			= "FuelType";
	private static final String TAG_FUEL_ID 		= "id";
	private static final String TAG_FUEL_NAME 		= "name";
	private static final String TAG_FUEL_MIN 		= "min_price";
	private static final String TAG_FUEL_MAX 		= "max_price";

//	FORM DATA:
	private static final String TAG_FORMDATA 		= "FormData";


	private static String latitude;
	private static String longitude;
	/**
	 * Static so the anonymous Authenticator in sendFillData can read them; set in onCreate from
	 * the loginSaved preferences.
	 */
	private static String USER_NAME;
	private static String PASSWORD;
	/**
	 * Request body built by the send button handler and read by sendFillData on its background
	 * thread; it is static and overwritten on every press.
	 */
	private static String sendFillString;
	ArrayAdapter<String> fuel_adapter;
	ArrayAdapter<String> station_adapter;
	ArrayAdapter<String> car_adapter;
    SharedPreferences sp;
	SharedPreferences spCoordinates;
	SharedPreferences spStationJson;
	SharedPreferences spUsersVehiclesJson;
	SharedPreferences spFuelTypesJson;
	/**
	 * Per-litre and total price actually sent; the click handler may derive one from the other.
	 */
	float literPrice;
	float totalPrice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// GET LAYOUT
		setContentView(R.layout.insert_fill);
		Toolbar insertFillToolbar = (Toolbar) findViewById(R.id.insertFillToolbar);
		setSupportActionBar(insertFillToolbar);
		getSupportActionBar().setTitle(R.string.insert_fill_title);
		ActionBar ab = getSupportActionBar();
		ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
		ab.setDisplayHomeAsUpEnabled(true);

		myCarsList = new ArrayList<>();

		// SHARED PREFERENCES
		sp = this.getApplicationContext().getSharedPreferences("loginSaved", Context.MODE_PRIVATE);
		// Falls back to string resources when nothing has been saved under these keys.
		USER_NAME = sp.getString("username", getString(R.string.login_account));
		PASSWORD = sp.getString("password", getString(R.string.login_password));

		// SHARED PREFERENCES
		spCoordinates = this.getApplicationContext().getSharedPreferences("coordinates", Context.MODE_PRIVATE);
		// Kept as strings, with resource defaults when no coordinates were stored.
		latitude = spCoordinates.getString("latitude", getString(R.string.latitude));
		longitude = spCoordinates.getString("longitude", getString(R.string.longitude));

		// APP INDEXING CLIENT
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Connected here and disconnected in onStop, around the AppIndex start and end pair.
		client.connect();

		// The lists are filled again below, so the entries of an earlier start are not repeated.
		myCarSpinner.clear();
		myCarSpinnerID.clear();
		stationsSpinner.clear();
		stationsSpinnerID.clear();
		fuelsSpinner.clear();
		fuelsSpinnerID.clear();

		// CAR SPINNER
		Spinner car_dropdown = (Spinner)findViewById(R.id.carSelectSpinner);
		car_dropdown.setOnItemSelectedListener(this);
		// The adapter wraps the list itself rather than a copy, so entries added later appear once
		// notifyDataSetChanged runs in processFromDataJson.onPostExecute.
		car_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, myCarSpinner);
		car_dropdown.setAdapter(car_adapter);

		// STATION SPINNER
		final Spinner station_dropdown = (Spinner)findViewById(R.id.stationSelectSpinner);
		station_dropdown.setOnItemSelectedListener(this);
		station_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, stationsSpinner);
		station_dropdown.setAdapter(station_adapter);

		// FUEL SPINNER
		final Spinner fuel_dropdown = (Spinner)findViewById(R.id.fuelTypeSelectSpinner);
		fuel_dropdown.setOnItemSelectedListener(this);
		fuel_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, fuelsSpinner);
		fuel_dropdown.setAdapter(fuel_adapter);

		// Runs only after all three adapters exist, because its onPostExecute notifies them.
		new processFromDataJson().execute();

		TextView DateTimeTextView = (TextView) findViewById(R.id.fill_date);
		// Prefills the date field with the current time; this text is sent unchanged as fill_date,
		// so this format is what the service receives.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		DateTimeTextView.setText( sdf.format(new Date()) );

		Button SendFill = (Button) findViewById(R.id.sendFill);
		SendFill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// An empty spinner reports position -1, and the fill needs an entry of each.
				if ( station_dropdown.getSelectedItemPosition() < 0 || car_dropdown.getSelectedItemPosition() < 0 || fuel_dropdown.getSelectedItemPosition() < 0 ) {
					Toast.makeText(InsertFill.this, getString(R.string.fill_lists_empty), Toast.LENGTH_LONG).show();
					return;
				}
				int stationSpinnerValuePosition = station_dropdown.getSelectedItemPosition();
				// Spinner position doubles as the index into the ID list, because each label and
				// its ID are added in the same loop pass.
				String stationID = stationsSpinnerID.get(stationSpinnerValuePosition);

				int carSpinnerValuePosition = car_dropdown.getSelectedItemPosition();
				String carID = myCarSpinnerID.get(carSpinnerValuePosition);

				int fuelSpinnerValuePosition = fuel_dropdown.getSelectedItemPosition();
				String fuelID = fuelsSpinnerID.get(fuelSpinnerValuePosition);

				EditText odo = (EditText) findViewById(R.id.odo);
				EditText fill_amount = (EditText) findViewById(R.id.fill_amount);
				EditText fill_date = (EditText) findViewById(R.id.fill_date);
				EditText price = (EditText) findViewById(R.id.price);
				EditText price_liter = (EditText) findViewById(R.id.price_liter);
				CheckBox full_tank = (CheckBox) findViewById(R.id.fullTankCheckBox);
				String fullTankString;
				String odoString 		= odo.getText().toString();
				// A decimal comma is taken as a point, so the amounts parse and are sent as numbers.
				String fillAmountString = fill_amount.getText().toString().replace(',', '.');
				String fillDateString 	= fill_date.getText().toString();

				String priceString 		= price.getText().toString().replace(',', '.');
				String priceLiterString = price_liter.getText().toString().replace(',', '.');

				// The checkbox is sent as 1 or 0.
				if ( full_tank.isChecked() ) { fullTankString = "1"; } else { fullTankString = "0"; }
				// Blank fields count as zero so parsing succeeds and the derivation below can tell
				// which value was left out.
				if ( priceString.isEmpty() ) 		{ priceString 		= "0"; }
				if ( priceLiterString.isEmpty() ) 	{ priceLiterString 	= "0"; }
				if ( fillAmountString.isEmpty() ) 	{ fillAmountString 	= "0"; }

				// NEED TO CALCULATE
				if (
					Float.parseFloat(fillAmountString) > 0
					&&
					Float.parseFloat(priceLiterString) > 0
					&&
					Float.parseFloat(priceString) == 0
				) {
					// Total derived when only litres and per-litre price are given: 40 litres at
					// 1.5 gives 60.0. Otherwise the entered total is used, even when it is zero.
					totalPrice = Float.parseFloat(fillAmountString) * Float.parseFloat(priceLiterString);
				} else {
					totalPrice = Float.parseFloat(priceString);
				}
				if (
					Float.parseFloat(fillAmountString) > 0
					&&
					Float.parseFloat(priceLiterString) == 0
					&&
					Float.parseFloat(priceString) > 0
				) {
					// Per-litre price derived when only litres and total are given: 60 over 40
					// litres gives 1.5. When both prices are entered, both are sent as typed and
					// not compared.
					literPrice = Float.parseFloat(priceString) / Float.parseFloat(fillAmountString);
				} else {
					literPrice = Float.parseFloat(priceLiterString);
				}

				// Form-encoded pairs joined with &. Values are appended as typed, and the floats
				// print in Java's default form, such as 60.0.
				sendFillString = "station_id=" + stationID;
				sendFillString = sendFillString + "&fuel_type_id=" + fuelID;
				sendFillString = sendFillString + "&car_id=" + carID;
				sendFillString = sendFillString + "&odo=" + odoString;
				sendFillString = sendFillString + "&fill_amount=" + fillAmountString;
				sendFillString = sendFillString + "&fill_date=" + fillDateString;
				sendFillString = sendFillString + "&price=" + totalPrice;
				sendFillString = sendFillString + "&price_liter=" + literPrice;
				sendFillString = sendFillString + "&full_tank=" + fullTankString;

				// Each press starts a new task with the body just built.
				new sendFillData().execute();
			}
		});


		// App Indexing API
		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"InsertFill Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://fi.ixraro.tankkauscom/http/host/path")
		);
		// Paired with AppIndexApi.end in onStop, which builds an equal action.
		AppIndex.AppIndexApi.start(client, viewAction);
	}

//	Spinner click listener
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// On selecting a spinner item
		String label = parent.getItemAtPosition(pos).toString();
	}
	/**
	 * The listener callbacks do no work, because the chosen entries are read from the spinners
	 * only when the fill is sent.
	 */
	public void onNothingSelected(AdapterView<?> arg0) {
	}



	/**
	 * Posts sendFillString to the send-fill endpoint and returns the response body, or null when
	 * any step throws.
	 */
	public class sendFillData extends AsyncTask<String, String, String> {
		HttpURLConnection urlConnection;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(InsertFill.this);
			pDialog.setMessage("Sending fill data...");
			// Not cancelable, so the form cannot be used while the request runs.
			pDialog.setCancelable(false);
			pDialog.show();
		}
		@Override
		protected String doInBackground(String... args) {
			StringBuilder result = new StringBuilder();
			try {
				// Sets the JVM-wide default authenticator; HttpURLConnection asks it for the saved
				// login when the server answers with an authentication challenge.
				Authenticator.setDefault(new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(USER_NAME, PASSWORD.toCharArray());
					}
				});
				// The endpoint is the service base URL resource followed by the send-fill path
				// resource.
				String urlText 		= getString(R.string.service_url) + getString(R.string.send_fill_data);
				URL url 			= new URL(urlText);
				urlConnection 		= (HttpURLConnection) url.openConnection();
				// Read timeout 10 s and connect timeout 15 s; hitting either throws into the catch
				// and yields null.
				urlConnection.setReadTimeout(10000);
				urlConnection.setConnectTimeout(15000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				urlConnection.connect();
				// The body is written in the platform default charset; the response is read line
				// by line and joined without line breaks.
				urlConnection.getOutputStream().write(sendFillString.getBytes());
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = reader.readLine()) != null) {
					result.append(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Dismissed here too; onPostExecute checks isShowing, so the dialog is not
				// dismissed twice.
				if (pDialog.isShowing())
					pDialog.dismiss();
				return null;
			} finally {
				// Runs on both the success and failure paths to release the connection.
				urlConnection.disconnect();
			}
			return result.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			// Any response read in full counts as sent; its body is not inspected.
			if (pDialog.isShowing())
				pDialog.dismiss();

			// A failed send (null) says so; nothing was saved.
			Toast.makeText(InsertFill.this, getString(result == null ? R.string.sending_failed : R.string.sending_fill), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * This fills the three spinner lists from JSON cached in SharedPreferences. A preference that
	 * was never stored leaves its field unchanged, empty at first, which fails parsing.
	 */
	private class processFromDataJson extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... arg0) {

			myCarsList.clear();

			// The three caches live in separate preference files, each under the key jsonString.
			spUsersVehiclesJson = getApplicationContext().getSharedPreferences("UsersVehiclesJsonData", Context.MODE_PRIVATE);
			if ( spUsersVehiclesJson.contains("jsonString") ){
				UsersVehicles = spUsersVehiclesJson.getString("jsonString", "");
			}
			spFuelTypesJson = getApplicationContext().getSharedPreferences("FuelTypesJsonData", Context.MODE_PRIVATE);
			if ( spFuelTypesJson.contains("jsonString") ){
				FuelTypes = spFuelTypesJson.getString("jsonString", "");
			}
			spStationJson = getApplicationContext().getSharedPreferences("jsonData", Context.MODE_PRIVATE);
			if ( spStationJson.contains("jsonString") ){
				FuelStations = spStationJson.getString("jsonString", "");
			}

			// One try block covers all three parses. A JSONException in the car data therefore
			// leaves the station and fuel lists unfilled, while entries already added stay.
			try {
				JSONObject jsonObj = new JSONObject( UsersVehicles );
				JSONArray myCars = jsonObj.getJSONArray(TAG_CARDATA);

				// looping through all cars
				for (int i = 0; i < myCars.length(); i++) {
					JSONObject c = myCars.getJSONObject(i);

					JSONObject car = c.getJSONObject(TAG_CAR);
					String car_id	= car.getString(TAG_CAR_ID);
					String name		= car.getString(TAG_CAR_NAME);
					String regno		= car.getString(TAG_CAR_REGNO);
					// Label is name and plate: a car named Golf with plate ABC-123 shows as Golf /
					// ABC-123.
					myCarSpinner.add( name + " / " + regno );
					myCarSpinnerID.add(car_id);

				}

				JSONObject StationsJsonObj = new JSONObject( FuelStations );
				JSONArray stations = StationsJsonObj.getJSONArray(TAG_STATIONDATA);

				for (int i = 0; i < stations.length(); i++) {
					JSONObject c = stations.getJSONObject(i);

					JSONObject station	= c.getJSONObject(TAG_STATION);
					String station_id	= station.getString(TAG_STATION_ID);
					String name			= station.getString(TAG_STATION_NAME);
					String distance		= station.getString(TAG_STATION_DISTANCE);

					JSONObject chain	= c.getJSONObject(TAG_CHAIN);
					String chain_id		= chain.getString(TAG_CHAIN_ID);
					String chain_name	= chain.getString(TAG_CHAIN_NAME);

					// Distance is shown as stored with km appended, so a distance of 2.4 gives a
					// label such as Chain / Station (2.4km).
					stationsSpinner.add( chain_name + " / " + name + " (" + distance + "km)" );
					stationsSpinnerID.add(station_id);

				}

				JSONObject FuelTypesJsonObj = new JSONObject( FuelTypes );
				JSONArray fuels = FuelTypesJsonObj.getJSONArray(TAG_FUELDATA);

				for (int i = 0; i < fuels.length(); i++) {
					JSONObject c = fuels.getJSONObject(i);

					JSONObject fuel	= c.getJSONObject(TAG_FUEL);
					String fuel_id	= fuel.getString(TAG_FUEL_ID);
					String fuel_name		= fuel.getString(TAG_FUEL_NAME);
					String minprice		= fuel.getString(TAG_FUEL_MIN);
					String maxprice		= fuel.getString(TAG_FUEL_MAX);

					fuelsSpinner.add( fuel_name );
					fuelsSpinnerID.add(fuel_id);

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread after parsing, so the spinners redraw with the filled lists.
			car_adapter.notifyDataSetChanged();
			station_adapter.notifyDataSetChanged();
			fuel_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStop() {
		// Ends the view started in onStart with an equal action, then disconnects the client that
		// onStart connected.
		super.onStop();

		// App Indexing API
		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"InsertFill Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://fi.ixraro.tankkauscom/http/host/path")
		);
		AppIndex.AppIndexApi.end(client, viewAction);
		client.disconnect();
	}


}
