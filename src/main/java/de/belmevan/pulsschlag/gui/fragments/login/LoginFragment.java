/*
 * Lets a user sign in either with a login and password or through a Facebook session, and closes
 * the hosting activity with RESULT_OK once the server accepts either one. The Facebook path runs
 * only when both social flags are on. In that case onCreateView builds a UiLifecycleHelper that
 * every lifecycle override forwards to, onFacebook opens or reuses the session, and
 * FacebookStatusCallback trades the open session for a server login. The progress dialog from
 * onFacebook is kept in a field so the callback can hide it later. Registration and password reset
 * are not done here; each opens a web page in WebViewActivity.
 */
package de.belmevan.pulsschlag.gui.fragments.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.common.base.Strings;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Defaults;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.exception.ApiException;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.activities.WebViewActivity;
import de.belmevan.pulsschlag.util.FacebookUtils;
import de.belmevan.pulsschlag.util.KeyboardUtils;
import de.belmevan.pulsschlag.util.ProgressUtils;

public class LoginFragment extends Fragment {

    /**
     * Tag for the Log.e calls on the Facebook error paths.
     */
    private final static String TAG = LoginFragment.class.getSimpleName();

    private EditText loginField;
    private EditText passwordField;
    private TextView chooserLabel;
    private ImageButton facebookLogin;
    /**
     * Set by onFacebook and hidden by FacebookStatusCallback on its exception, success and failure
     * paths; it stays null until the Facebook button is first pressed.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Null whenever Facebook or Facebook login is switched off, so every lifecycle forwarder below
     * checks it before use.
     */
    private UiLifecycleHelper facebookUiHelper;

    /**
     * One instance serves both the UiLifecycleHelper and each OpenRequest, so a session change
     * reaches the same handler whichever of the two reports it.
     */
    private FacebookStatusCallback facebookStatusCallback = new FacebookStatusCallback();

    public LoginFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_frame, null);
        facebookLogin = (ImageButton)v.findViewById(R.id.facebook_login);
        chooserLabel = (TextView)v.findViewById(R.id.chooser);
        loginField = (EditText)v.findViewById(R.id.login);
        passwordField = (EditText)v.findViewById(R.id.password);

        // Both flags must be true. With either one off, the helper is never built and the button
        // and its chooser label are hidden, though the click listener below is still attached.
        if (Definitions.social().isFacebookAvailable() && Definitions.social().isFacebookLoginAvailable()) {
            facebookUiHelper = new UiLifecycleHelper(getActivity(), facebookStatusCallback);
            // Passing savedInstanceState lets the helper pick up what its onSaveInstanceState
            // stored before the fragment was recreated.
            facebookUiHelper.onCreate(savedInstanceState);
        } else {
            facebookLogin.setVisibility(View.GONE);
            chooserLabel.setVisibility(View.GONE);
        }

        facebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFacebook(v);
            }
        });

        v.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit(v);
            }
        });

        v.findViewById(R.id.registration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegistration(v);
            }
        });

        v.findViewById(R.id.forgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForgotPassword(v);
            }
        });

        v.requestFocus();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Forwarded only when the helper exists; the flag check repeats part of the condition
        // under which it was created.
        if (Definitions.social().isFacebookAvailable() && facebookUiHelper != null) {
            facebookUiHelper.onResume();
        }

        // Each return to this screen is tracked as a view of the login page.
        Tracking.shared().gaTrackView(R.string.tracking_login);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Definitions.social().isFacebookAvailable() && facebookUiHelper != null) {
            facebookUiHelper.onPause();
        }
    }

    @Override
    public void onDestroy() {
        if (Definitions.social().isFacebookAvailable() && facebookUiHelper != null) {
            facebookUiHelper.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onStop() {
        if (Definitions.social().isFacebookAvailable() && facebookUiHelper != null) {
            facebookUiHelper.onStop();
        }

        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // OpenRequest is built from this fragment, so the result of the Facebook login activity
        // comes back here and has to reach the helper for the session to finish opening.
        super.onActivityResult(requestCode, resultCode, data);

        if (Definitions.social().isFacebookAvailable() && facebookUiHelper != null) {
            facebookUiHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the helper's session state with the fragment state, which onCreateView later
        // hands back through savedInstanceState.
        if (Definitions.social().isFacebookAvailable() && facebookUiHelper != null) {
            facebookUiHelper.onSaveInstanceState(outState);
        }
    }

    /**
     * Acts on just two cases. An exception hides the dialog and goes to FacebookUtils; an opened
     * session is traded for a server login. Any other state, such as a session that is still
     * opening, passes through with no effect.
     */
    class FacebookStatusCallback implements Session.StatusCallback {
        @Override
        public void call(final Session session, SessionState state, Exception exception) {
            if (exception != null) {
                ProgressUtils.hideDialog(mProgressDialog);
                FacebookUtils.handleException(exception, getActivity());
            } else if (session.isOpened()) {
                // On success the activity is finished with RESULT_OK, just as after the password
                // login.
                HttpClient.shared().loginWithFacebook(new ResponseHandler<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        // The response can arrive after the fragment has left its activity;
                        // getActivity() would then return null, so the handler stops before
                        // touching it.
                        if (!isAdded()) return;

                        ProgressUtils.hideDialog(mProgressDialog);
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        if (!isAdded()) return;

                        ProgressUtils.hideDialog(mProgressDialog);

                        // API errors are mapped to toasts by code. Only the account mismatch gets
                        // its own message, and USER_NOT_FOUND switches to registration instead of
                        // showing a toast.
                        if (throwable instanceof ApiException) {
                            ApiException e = (ApiException)throwable;
                            switch (e.getCode()) {
                                case Defaults.API_FB_SESSION_NOT_OPEN:
                                    Toast.makeText(getActivity(), R.string.toast_facebook_login_failed, Toast.LENGTH_SHORT).show();
                                    break;
                                case Defaults.API_FB_INVALID_ACCESSTOKEN:
                                    Toast.makeText(getActivity(), R.string.toast_facebook_login_failed, Toast.LENGTH_SHORT).show();
                                    break;
                                case Defaults.API_FB_ACCOUNT_MISMATCH:
                                    Toast.makeText(getActivity(), R.string.toast_facebook_account_mismatch, Toast.LENGTH_SHORT).show();
                                    break;
                                case Defaults.API_FB_ACCOUNT_NOT_VERIFIED:
                                    Toast.makeText(getActivity(), R.string.toast_facebook_login_failed, Toast.LENGTH_SHORT).show();
                                    break;
                                case Defaults.API_FB_USER_NOT_FOUND:
                                    // Code 1003 continues with the Facebook registration
                                    FragmentTransaction ft = LoginFragment.this.getFragmentManager().beginTransaction();
                                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                    ft.replace(R.id.fullscreen_frame, new FacebookRegistrationFragment());
                                    // Because the registration is on the back stack, Back from it
                                    // returns to this login screen.
                                    ft.addToBackStack(null);
                                    ft.commit();
                                    break;
                                case Defaults.API_FB_USER_NOT_ACTIVE:
                                    Toast.makeText(getActivity(), R.string.toast_facebook_login_failed, Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    Toast.makeText(getActivity(), R.string.toast_facebook_login_failed, Toast.LENGTH_SHORT).show();
                                    break;
                            }

                            // Logged for every API code, including the one that moves on to
                            // registration.
                            Log.e(TAG, "ApiException: " + e.getCode(), e);
                        } else {
                            // Anything other than an ApiException shows a generic message and is
                            // also reported to Crashlytics.
                            Toast.makeText(getActivity(), R.string.toast_an_error_occured, Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "Error on Facebook: " + throwable.getMessage(), throwable);
                            Crashlytics.logException(throwable);
                        }
                    }
                });
            }
        }
    }

    /**
     * The dialog is shown before any session work, so the callback has a dialog to hide whichever
     * way it ends.
     */
    private void onFacebook(View v) {
        mProgressDialog = ProgressUtils.showDefaultDialog(getActivity());

        Session session = Session.getActiveSession();
        // A closed session cannot be reopened, so a new one replaces it as the active session.
        if (session.isClosed()) {
            session = new Session(getActivity());
            Session.setActiveSession(session);
        }

        // A session that is not open starts the login with read permission for email, single
        // sign-on with fallback, and the shared callback. A session that is already open skips the
        // login and calls the callback directly, which goes straight on to the server login.
        if (!session.isOpened()) {
            Session.OpenRequest request = new Session.OpenRequest(this)
                .setDefaultAudience(SessionDefaultAudience.EVERYONE)
                .setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK)
                .setPermissions("email")
                .setCallback(facebookStatusCallback);

            session.openForRead(request);
        } else {
            facebookStatusCallback.call(session, session.getState(), null);
        }
    }

    /**
     * Validates the fields locally and calls the server only if they pass. The button is disabled
     * while the request runs, so a second tap cannot send a second request.
     */
    private void onSubmit(final View v) {
        KeyboardUtils.hideKeyboard(getActivity());

        String login = loginField.getText().toString();
        String password = passwordField.getText().toString();

        if (!validateLoginData(login, password)) {
            Toast.makeText(getActivity(), R.string.toast_login_not_valid, Toast.LENGTH_LONG).show();
        } else {
            final ProgressDialog dialog = ProgressUtils.showDefaultDialog(getActivity());
            // Re-enabled only on failure; on success the activity finishes anyway.
            v.setEnabled(false);

            HttpClient.shared().login(login, password, new ResponseHandler<Void>() {
                @Override
                public void onSuccess(Void response) {
                    if (!isAdded()) return;

                    ProgressUtils.hideDialog(dialog);
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    if (!isAdded()) return;

                    ProgressUtils.hideDialog(dialog);
                    // Every failure, whatever its cause, shows the same message and keeps the
                    // typed values for a retry.
                    Toast.makeText(getActivity(), R.string.toast_login_failed, Toast.LENGTH_LONG).show();
                    v.setEnabled(true);
                }
            });
        }
    }

    /**
     * Registration happens on the web: the page address comes from the config and reaches
     * WebViewActivity under the extra key "URL".
     */
    private void onRegistration(View v) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("URL", Definitions.config().getRegistrationLinkForNewUsers());
        getActivity().startActivity(intent);
    }

    /**
     * Uses the same "URL" extra key as onRegistration, with the password reset address instead.
     */
    private void onForgotPassword(View v) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("URL", Definitions.config().getForgotPasswordLink());
        getActivity().startActivity(intent);
    }

    /**
     * Checks only that neither field is empty. Whitespace counts as content, so a login of " "
     * passes here and is left for the server to reject.
     */
    private boolean validateLoginData(String login, String password) {
        return !Strings.isNullOrEmpty(login) && !Strings.isNullOrEmpty(password);
    }

}
