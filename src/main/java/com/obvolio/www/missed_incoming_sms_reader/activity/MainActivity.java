/*
 * Binds a mode spinner, two switches and a URL field to the default SharedPreferences, restoring
 * the saved values first and then attaching listeners that write later user changes back. The
 * reject switch also mirrors its state into CommonUtilities.toggle_first_case, an in-memory flag,
 * so that flag matches the saved setting only after this screen has been created in the current
 * process. Finally onCreate registers a phoneStateListener with the telephony service for
 * call-state changes.
 */
package com.obvolio.www.missed_incoming_sms_reader.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.obvolio.www.missed_incoming_sms_reader.R;
import com.obvolio.www.missed_incoming_sms_reader.Utilities.CommonUtilities;
import com.obvolio.www.missed_incoming_sms_reader.missedCall.phoneStateListener;

import java.util.Arrays;

/**
 * The signed-in screen. It sets what CallStateReceiver and insertMissedCallDetailsInDatabase
 * read: the recording mode (itemname), auto-reject (toggle_reject) and forwarding to the user's
 * own DB (toggle_db, last_other_db_url).
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The default preferences, which other code reads through the same keys.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainlayout);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Spinner spinnerMode = (Spinner) findViewById(R.id.spinnerMode);
        Switch toggleReject = (Switch) findViewById(R.id.toggleReject);
        Switch toggleDb = (Switch) findViewById(R.id.toggleDb);
        // final so the toggleDb listener can read the field's current text when the switch
        // changes.
        final EditText editOtherDbUrl = (EditText) findViewById(R.id.editOtherDbUrl);

        // The saved states are shown before the listeners are set. Once laid out, the spinner
        // reports the mode it shows, so the first mode is saved when none was.
        String[] modes = getResources().getStringArray(R.array.call_modes);
        // Maps the saved name back to a position. indexOf returns -1 for a name not in call_modes,
        // and Math.max clamps that to 0, the first mode; with nothing saved, modes[0] is looked up
        // and found at 0.
        spinnerMode.setSelection(Math.max(0, Arrays.asList(modes).indexOf(prefs.getString("itemname", modes[0]))));
        toggleReject.setChecked(prefs.getBoolean("toggle_reject", false));
        // Set by hand because no listener exists yet to do it; without this the flag would keep
        // whatever value it already had in this process.
        CommonUtilities.toggle_first_case = toggleReject.isChecked();
        toggleDb.setChecked(prefs.getBoolean("toggle_db", false));
        // Only shows the saved URL; typing in the field saves nothing by itself.
        editOtherDbUrl.setText(prefs.getString("last_other_db_url", ""));

        spinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves the item's text, not its position, so readers compare against the mode
                // names, and reordering the array does not change what a saved value means.
                prefs.edit().putString("itemname", parent.getItemAtPosition(position).toString()).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        toggleReject.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("toggle_reject", isChecked).apply();
                // The preference and the static flag are changed together so the saved and
                // in-memory states agree.
                CommonUtilities.toggle_first_case = isChecked;
            }
        });

        toggleDb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("toggle_db", isChecked).apply();
                // The URL is taken when forwarding is switched on.
                if (isChecked) {
                    // Turning forwarding off leaves the last saved URL in place, and editing the
                    // field while forwarding stays on saves nothing until the switch is turned on
                    // again.
                    prefs.edit().putString("last_other_db_url", editOtherDbUrl.getText().toString()).apply();
                }
            }
        });

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Gets the application context, so the listener does not hold this activity; a new
        // listener is registered each time this screen is created.
        telephonyManager.listen(new phoneStateListener(getApplicationContext()), PhoneStateListener.LISTEN_CALL_STATE);
    }
}
