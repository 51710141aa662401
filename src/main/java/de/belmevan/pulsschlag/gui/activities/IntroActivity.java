/*
 * Single-button screen whose click handler clears the intro flag in Preferences, sets RESULT_OK
 * and finishes; leaving any other way keeps the flag and gives the default result.
 */
package de.belmevan.pulsschlag.gui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;

/**
 * Intro shown once after login. Continuing stores that it was seen and ends with RESULT_OK;
 * the back key ends with RESULT_CANCELED, on which PulsschlagActivity closes the app.
 */
public class IntroActivity extends Activity {

    private static final String TAG = IntroActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_frame);

        findViewById(R.id.intro_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before the result is set, so it is already off when the
                // caller handles RESULT_OK.
                Preferences.general().setIntroAvailable(false);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }
}
