/*
 * Launcher activity that decides which screen to show and then stays underneath it as a router.
 * onCreate may register the device for push, sets up or restores the Facebook session, and shows a
 * plain flash-coloured view. It then starts LoginActivity, IntroActivity or MainActivity for a
 * result. onActivityResult only records the result in three fields, and onPostResume reads them to
 * chain the next screen or finish the app.
 */
package de.belmevan.pulsschlag;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.Settings;

import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.gcm.GCMService;
import de.belmevan.pulsschlag.gui.activities.IntroActivity;
import de.belmevan.pulsschlag.gui.activities.LoginActivity;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.util.ServiceUtils;

public class PulsschlagActivity extends Activity {

    private static final String TAG = PulsschlagActivity.class.getSimpleName();
    /**
     * Case labels in onActivityResult must be distinct, so these three values cannot equal
     * ServiceUtils.REQUEST_CODE_SERVICES, or the switch no longer compiles.
     */
    private static final int REQUEST_CODE_LOGIN = 1001;
    private static final int REQUEST_CODE_MAIN_ACTIVITY = 1002;
    private static final int REQUEST_CODE_INTRO = 1003;

    /**
     * Shared between onActivityResult, which sets all three, and onPostResume, which acts on them
     * and clears the flag. The -1 values only matter before the first result arrives.
     */
    private boolean hasActivityResult = false;
    private int requestCode = -1;
    private int resultCode = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // TODO schaue ob der Service notwendig ist (i.e. Client on / Background Preparation available
        if (ServiceUtils.shared(getApplicationContext()).checkForService(this)) {
            new GCMService(this).registerDevice();
        }

        // TODO Schaue ob FACEBOOK verfuegbar ist
        if (Definitions.social().isFacebookAvailable()) {
            Session session;
            // Access tokens go to the log only in a debuggable build.
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
            }
            // Order of preference: reuse an already active session, then restore one saved by
            // onSaveInstanceState, then create a new one. Whichever is found is made active so
            // later calls and onSaveInstanceState see it.
            session = Session.getActiveSession();
            if (session == null) {
                if (savedInstanceState != null) {
                    session = Session.restoreSession(this, null, null, savedInstanceState);
                }
                if (session == null) {
                    session = new Session(this);
                }
                Session.setActiveSession(session);
            }
        }

        // TODO Baue View auf: hier Splashscreen
        View v = new View(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(lp);
        v.setBackgroundColor(getResources().getColor(R.color.flash));
        setContentView(v);

        // TODO Schaue ob Benutzer eingeloggt ist. wenn ja -> gehe in den Content auf.
        if (!Preferences.general().isLoggedIn()) {
            Intent intent = new Intent(this, LoginActivity.class);
            this.startActivityForResult(intent, REQUEST_CODE_LOGIN);
        } else if (Definitions.config().isIntroAvailable() && Preferences.general().isIntroAvailable()){
            Intent intent = new Intent(this, IntroActivity.class);
            this.startActivityForResult(intent, REQUEST_CODE_INTRO);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            // TODO check Pending Notifications and Extras
            Bundle pendingBundle = this.checkIfStartUpIsNotification();
            if (pendingBundle != null) {
                intent.putExtras(pendingBundle);
            }
            // TODO Append Preload Data for Main Activity
            if (intent.getExtras() == null) {
                intent.putExtras(new Bundle());
            }
            // Only this first launch of MainActivity carries the notification extras and
            // "preload". The MainActivity launches in onPostResume pass neither.
            intent.putExtra("preload", true);
            this.startActivityForResult(intent, REQUEST_CODE_MAIN_ACTIVITY);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Guarded by the same flag as the session setup in onCreate. restoreSession there reads
        // back what is saved here.
        if (Definitions.social().isFacebookAvailable()) {
            Session session = Session.getActiveSession();
            Session.saveSession(session, outState);
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // TODO check Pending Notifications and Extras
        this.checkIfStartUpIsNotification();

        // TODO has Activity Result
        if (hasActivityResult) {
            // Transitions: Intro OK opens Main. Login OK opens Intro or Main by the same rule as
            // onCreate. Main OK opens Login again. RESULT_CANCELED from any of the three finishes
            // this activity. For example, pressing back in LoginActivity returns RESULT_CANCELED,
            // so finish() closes the app. Any other result code starts nothing.
            switch (requestCode){
                case REQUEST_CODE_INTRO:
                    // TODO Simple Close and call intent
                    if (resultCode == Activity.RESULT_OK) {
                        Intent intent = new Intent(this, MainActivity.class);
                        this.startActivityForResult(intent, REQUEST_CODE_MAIN_ACTIVITY);
                    }
                    // TODO Close App
                    else if (resultCode == Activity.RESULT_CANCELED) finish();
                    break;

                case REQUEST_CODE_LOGIN:
                    // TODO Simple Close and call intent
                    if (resultCode == Activity.RESULT_OK) {
                        // TODO check if Intro Needs to be applied
                        if (Definitions.config().isIntroAvailable() && Preferences.general().isIntroAvailable()) {
                            Intent intent = new Intent(this, IntroActivity.class);
                            this.startActivityForResult(intent, REQUEST_CODE_INTRO);
                        } else {
                            Intent intent = new Intent(this, MainActivity.class);
                            this.startActivityForResult(intent, REQUEST_CODE_MAIN_ACTIVITY);
                        }
                    }
                    // TODO Close App
                    else if (resultCode == Activity.RESULT_CANCELED) finish();
                    break;

                case REQUEST_CODE_MAIN_ACTIVITY:
                    // TODO Simple Close and call intent
                    if (resultCode == Activity.RESULT_OK) {
                        Intent intent = new Intent(this, LoginActivity.class);
                        this.startActivityForResult(intent, REQUEST_CODE_LOGIN);
                    }
                    else if (resultCode == Activity.RESULT_CANCELED) finish();

                    break;
            }
            // Cleared so that a later resume without a new result does not replay the same
            // transition.
            hasActivityResult = false;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.v(TAG, "onActivityResult with Codes: " + requestCode + " " + resultCode);

        switch (requestCode) {

            // All three cases fall through to the same bookkeeping. Starting an activity here is
            // deferred until onPostResume.
            case REQUEST_CODE_MAIN_ACTIVITY:
            case REQUEST_CODE_LOGIN : // LoginActivity Callback
            case REQUEST_CODE_INTRO : // IntroActivity Callback
                // Result is stored here and handled in onPostResume
                hasActivityResult = true;
                this.requestCode = requestCode;
                this.resultCode = resultCode;
                break;

            // A RESULT_OK here retries the push registration that onCreate skipped when the
            // service check failed.
            case ServiceUtils.REQUEST_CODE_SERVICES:
                if (resultCode == Activity.RESULT_OK) {
                    GCMService gcmService = new GCMService(this);
                    gcmService.registerDevice();
                }
                break;
        }
    }

    /**
     * Returns the launch intent's whole extras bundle only when its boolean "is_notification"
     * extra is true, which is the same key as Defaults.BUNDLE_IS_NOTIFICATION. Otherwise,
     * including when the extra is absent, it returns null.
     */
    private Bundle checkIfStartUpIsNotification(){
        // This action came from a notification. So we have to go to an content view from push.
        Bundle notificationBundle = null;
        if (this.getIntent() != null && this.getIntent().getBooleanExtra("is_notification", false)) {
            Log.v(TAG, "Activity started from Notification");
            notificationBundle = this.getIntent().getExtras();
        }
        return notificationBundle;
    }
}
