package fi.ixraro.tankkauscom;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Edits the stored login used by the vehicle list and price upload screens.
 */
public class settings extends AppCompatActivity {

    SharedPreferences sp;

    TextView loginTextView;
    TextView passwordTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // Locate toolbar, link with it and show only title and back button
        Toolbar settingsToolbar = (Toolbar) findViewById(R.id.settingsToolbar);
        setSupportActionBar(settingsToolbar);
        getSupportActionBar().setTitle(R.string.settings_title);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        ab.setDisplayHomeAsUpEnabled(true);

        // Set values from SharedPreferences (saved login info) or defaults
        sp = getApplicationContext().getSharedPreferences("loginSaved", Context.MODE_PRIVATE);

        loginTextView = (TextView)findViewById(R.id.login);
        passwordTextView = (TextView)findViewById(R.id.password);

        // Get user login data from SharedPreferences, fixed defaults if not found
        loginTextView.setText(sp.getString("username", "user@service.example"));
        // These literals only fill the fields. Nothing is stored until Save is pressed.
        passwordTextView.setText(sp.getString("password", "salasana"));

        // Bind button with listener
        Button SaveSettings = (Button) findViewById(R.id.SaveSettings);
        SaveSettings.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Save login info from settings to SharedPreferences
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("username", loginTextView.getText().toString());
                editor.putString("password", passwordTextView.getText().toString());
                // commit() writes synchronously, so the values are stored before the screen
                // finishes.
                editor.commit();

                Intent intent = new Intent();
                // The result carries no data. The caller has to read the new login from
                // "loginSaved".
                setResult(RESULT_OK, intent);
                finish();

            }
        });

    }
}
