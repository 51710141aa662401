/*
 * Collects a gender and a realm to register a Facebook user with the backend. The realm list
 * starts with the realms near the newest last known location. Typing a query replaces them with
 * search results, each keystroke cancelling the previous search, and clearing the query brings the
 * nearby list back. queryHandle tells a late nearby answer whether a search has taken over the
 * list. Submit checks both choices and blocks the button while the request runs.
 */
package de.belmevan.pulsschlag.gui.fragments.login;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.loopj.android.http.RequestHandle;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Realm;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.util.KeyboardUtils;
import de.belmevan.pulsschlag.util.ProgressUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shown by LoginFragment when the backend answers the Facebook login with code 1003 (no account
 * yet). The user picks a gender and a realm: first the realms near the last known location,
 * replaced by the search results while a query is typed. Submit registers with the open Facebook
 * session; success sets RESULT_OK and finishes the host activity, like every login path.
 */
public class FacebookRegistrationFragment extends Fragment {

    private final static String TAG = FacebookRegistrationFragment.class.getSimpleName();

    private static final int REALMS_NEAR_LIMIT = 20;

    private RadioGroup genderGroup;
    private ListView realmList;
    private ArrayAdapter<Realm> adapter;
    /**
     * Kept after loading, so an emptied query can show it again without a new request; stays empty
     * if the nearby request never succeeds.
     */
    private List<Realm> nearRealms = new ArrayList<>();
    /**
     * Null when no search is running or shown. It holds the latest non-empty query and stays set
     * after that query's answer, so a late nearby result does not overwrite the search results.
     */
    private RequestHandle queryHandle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.facebook_registration_frame, container, false);
        genderGroup = (RadioGroup) v.findViewById(R.id.facebook_registration_gender);
        realmList = (ListView) v.findViewById(R.id.facebook_registration_realms);
        // Starts with an empty list that showRealms replaces; the single-choice row layout shows
        // which realm is checked.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, new ArrayList<Realm>());
        realmList.setAdapter(adapter);

        ((EditText) v.findViewById(R.id.facebook_registration_query)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onQuery(s.toString().trim());
            }
        });

        v.findViewById(R.id.facebook_registration_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit(v);
            }
        });

        loadRealmsNearLastLocation();
        return v;
    }

    /**
     * Uses the newest last known fix of any provider; without location permission or a fix the
     * list stays empty until the user searches.
     */
    private void loadRealmsNearLastLocation() {
        Context ctx = getActivity();
        // Either fine or coarse permission is enough; with neither, no request is made.
        if (ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        // getProviders(false) also lists disabled providers, so a fix from a provider that is now
        // off still counts. Example: fixes with times 100 and 250 leave the one with 250.
        for (String provider : locationManager.getProviders(false)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        if (last == null) {
            return;
        }
        HttpClient.shared().getRealmsForLocation(last.getLatitude(), last.getLongitude(), 0, REALMS_NEAR_LIMIT, new ResponseHandler<List<Realm>>() {
            @Override
            public void onSuccess(List<Realm> realms) {
                // The answer is dropped when the fragment has left, as its views are gone.
                if (!isAdded()) return;
                nearRealms = realms;
                // A query typed meanwhile keeps its own results.
                if (queryHandle == null) {
                    showRealms(realms);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        });
    }

    /**
     * Each keystroke cancels the previous search; an empty query shows the realms nearby again.
     */
    private void onQuery(String query) {
        // cancel(true) may interrupt a request in flight; clearing the handle means a stale handle
        // is not cancelled again on the next keystroke.
        if (queryHandle != null) {
            queryHandle.cancel(true);
            queryHandle = null;
        }
        // An empty query also leaves queryHandle null, so a late nearby answer may again fill the
        // list.
        if (query.isEmpty()) {
            showRealms(nearRealms);
            return;
        }
        queryHandle = HttpClient.shared().getRealmsByQuery(query, new ResponseHandler<List<Realm>>() {
            @Override
            public void onSuccess(List<Realm> realms) {
                if (!isAdded()) return;
                showRealms(realms);
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        });
    }

    /**
     * The first realm is preselected, so a user who only picks a gender can submit.
     */
    private void showRealms(List<Realm> realms) {
        // Replaces the whole list and drops the old check, whose position referred to the old
        // rows.
        adapter.clear();
        adapter.addAll(realms);
        realmList.clearChoices();
        if (!realms.isEmpty()) {
            realmList.setItemChecked(0, true);
        }
    }

    private void onSubmit(final View v) {
        KeyboardUtils.hideKeyboard(getActivity());

        // The position is also compared with the adapter's count, so a check left over from a
        // longer list yields no realm.
        int position = realmList.getCheckedItemPosition();
        Realm realm = position != ListView.INVALID_POSITION && position < adapter.getCount() ? adapter.getItem(position) : null;
        String gender = null;
        // A checked button other than these two ids, or no checked button, leaves gender null.
        if (genderGroup.getCheckedRadioButtonId() == R.id.facebook_registration_male) {
            gender = "male";
        } else if (genderGroup.getCheckedRadioButtonId() == R.id.facebook_registration_female) {
            gender = "female";
        }

        if (realm == null || gender == null) {
            Toast.makeText(getActivity(), R.string.toast_facebook_registration_not_valid, Toast.LENGTH_LONG).show();
            return;
        }

        final ProgressDialog dialog = ProgressUtils.showDefaultDialog(getActivity());
        // Disabled while the request runs so that repeated taps send no second registration; only
        // a failure enables it again.
        v.setEnabled(false);
        HttpClient.shared().registerWithFacebook(realm, gender, new ResponseHandler<Void>() {
            @Override
            public void onSuccess(Void response) {
                ProgressUtils.hideDialog(dialog);
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }

            @Override
            public void onFailure(Throwable throwable) {
                // The dialog is hidden before the attach check, so it closes even when the
                // fragment has gone.
                ProgressUtils.hideDialog(dialog);
                if (!isAdded()) return;
                Toast.makeText(getActivity(), R.string.toast_facebook_registration_failed, Toast.LENGTH_LONG).show();
                v.setEnabled(true);
            }
        });
    }
}
