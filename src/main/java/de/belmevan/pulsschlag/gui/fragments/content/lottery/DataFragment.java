/*
 * Shows the address and birth date form of a lottery and checks it before going on. onCreateView
 * restores document, lottery and data through prepareView, shows only the parts the lottery
 * requires and fills the fields from the shared LotteryData. The date picker writes the birth date
 * straight into that LotteryData. onNext copies the trimmed field text back, checks the required
 * parts and passes control to showTermsOrPost in LotteryFragment.
 */
package de.belmevan.pulsschlag.gui.fragments.content.lottery;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Lottery;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Asks for the address (street, zip code, city, phone) and/or the birth date, as the lottery
 * requires; every field shown must be filled in.
 */
public class DataFragment extends LotteryFragment {

    private static final String TAG = DataFragment.class.getSimpleName();

    public static DataFragment Builder() {
        return new DataFragment();
    }

    /**
     * Must be called before the fragment is shown on its first creation, since onCreateView reads
     * lottery and data; after recreation they come from the saved state.
     */
    public DataFragment addData(Document document, Lottery lottery, LotteryData data) {
        setData(document, lottery, data);
        return this;
    }

    private EditText streetField;
    private EditText zipCodeField;
    private EditText cityField;
    private EditText phoneField;
    private TextView birthDateLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the lines below, which read lottery, document and data restored here.
        super.prepareView(savedInstanceState);

        // Inflated without a parent, so size and position come from the fragment container.
        View v = inflater.inflate(R.layout.content_lottery_data, null);
        prepareBar(v);

        streetField = (EditText) v.findViewById(R.id.lottery_street);
        zipCodeField = (EditText) v.findViewById(R.id.lottery_zipcode);
        cityField = (EditText) v.findViewById(R.id.lottery_city);
        phoneField = (EditText) v.findViewById(R.id.lottery_phone);
        birthDateLabel = (TextView) v.findViewById(R.id.lottery_birthdate);

        // The address group holds all four text fields, so one requirement flag shows or hides
        // them together.
        v.findViewById(R.id.lottery_address).setVisibility(lottery.isRequiresAddress() ? View.VISIBLE : View.GONE);
        birthDateLabel.setVisibility(lottery.isRequiresBirthDate() ? View.VISIBLE : View.GONE);

        // Prefills from the shared data, so coming back to this screen shows what was typed
        // before.
        streetField.setText(data.getStreet());
        zipCodeField.setText(data.getZipCode());
        cityField.setText(data.getCity());
        phoneField.setText(data.getPhone());
        showBirthDate();

        birthDateLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBirthDate();
            }
        });

        v.findViewById(R.id.lottery_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext();
            }
        });

        return v;
    }

    private void showBirthDate() {
        // With no date set, the label keeps its layout text.
        if (data.getBirthDate() != null) {
            birthDateLabel.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(data.getBirthDate()));
        }
    }

    private void onBirthDate() {
        Calendar calendar = Calendar.getInstance();
        if (data.getBirthDate() != null) {
            // Reopening the picker starts at the chosen date.
            calendar.setTime(data.getBirthDate());
        } else {
            // With no date yet, the picker starts 18 years before today, e.g. on a given day in
            // 2030 it opens at the same day in 2012.
            calendar.add(Calendar.YEAR, -18);
        }

        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Midnight of the chosen day
                Calendar birthDate = Calendar.getInstance();
                // clear resets all fields, the time of day included, so two picks of the same day
                // give equal Dates. The month from the picker is zero-based, just as Calendar.set
                // expects, so it is passed on unchanged.
                birthDate.clear();
                birthDate.set(year, month, day);
                data.setBirthDate(birthDate.getTime());
                showBirthDate();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void onNext() {
        // All four fields are copied even when the address part is hidden; they then just keep the
        // values they were prefilled with.
        data.setStreet(streetField.getText().toString().trim());
        data.setZipCode(zipCodeField.getText().toString().trim());
        data.setCity(cityField.getText().toString().trim());
        data.setPhone(phoneField.getText().toString().trim());

        boolean valid = true;
        if (lottery.isRequiresAddress()) {
            // The && chain stops at the first empty field, so the later fields are not checked
            // once one fails.
            valid = ViewUtils.validateForEmpty(data.getStreet(), getActivity())
                    && ViewUtils.validateForEmpty(data.getZipCode(), getActivity())
                    && ViewUtils.validateForEmpty(data.getCity(), getActivity())
                    && ViewUtils.validateForEmpty(data.getPhone(), getActivity());
        }
        // Checked apart from the address, so a missing birth date fails even when every address
        // field is filled.
        if (lottery.isRequiresBirthDate() && data.getBirthDate() == null) {
            valid = false;
        }

        if (!valid) {
            Toast.makeText(getActivity(), R.string.toast_lottery_data_missing, Toast.LENGTH_SHORT).show();
            return;
        }

        showTermsOrPost();
    }
}
