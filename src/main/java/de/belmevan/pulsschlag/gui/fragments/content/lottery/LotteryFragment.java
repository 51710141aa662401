/*
 * Base of the lottery screens, which share a document, a lottery and one LotteryData. Subclasses
 * call setData before they are shown and prepareView at the start of onCreateView. They move
 * forward only through showDataOrGoOn and showTermsOrPost, each of which either opens the next
 * screen or posts. Every screen replaces the full-screen frame and is put on the back stack, so
 * the back button returns to the screen before it. post ends the activity whatever the result.
 */
package de.belmevan.pulsschlag.gui.fragments.content.lottery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Lottery;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.gui.fragments.content.BaseFragment;
import de.belmevan.pulsschlag.util.LotteryUtils;
import de.belmevan.pulsschlag.util.ProgressUtils;

/**
 * Base of the LotteryActivity screens. The flow is: question or image, then address and birth
 * date (when the lottery requires them), then the terms (when required), then the participation
 * is posted and the activity ends with a success or failure message.
 */
abstract class LotteryFragment extends BaseFragment {

    protected Document document;
    protected Lottery lottery;
    protected LotteryData data;

    /**
     * The same LotteryData instance is handed to each following screen, so what one screen sets is
     * there for the next.
     */
    protected void setData(Document document, Lottery lottery, LotteryData data) {
        this.document = document;
        this.lottery = lottery;
        // A null data means a fresh, empty LotteryData for the first screen.
        this.data = data != null ? data : LotteryData.Builder();
    }

    @Override
    protected void prepareView(Bundle savedInstanceState) {
        super.prepareView(savedInstanceState);
        // Only with saved state: all three fields are then replaced by their saved copies, so the
        // values from setData are not used after recreation.
        if (savedInstanceState != null) {
            document = (Document) savedInstanceState.getSerializable("document");
            lottery = (Lottery) savedInstanceState.getSerializable("lottery");
            data = (LotteryData) savedInstanceState.getSerializable("data");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written on every save, so prepareView can restore them after recreation.
        outState.putSerializable("document", document);
        outState.putSerializable("lottery", lottery);
        outState.putSerializable("data", data);
    }

    /**
     * The bar of every lottery screen: the document's title and a back button.
     */
    protected void prepareBar(View v) {
        ((TextView) v.findViewById(R.id.lottery_title)).setText(document.getTitle());
        v.findViewById(R.id.lottery_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops this screen off, going back to the previous lottery screen, or to the
                // question or image screen for the first step.
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * After the question or image: the data screen when address or birth date are required.
     */
    protected void showDataOrGoOn() {
        // The data screen checks both parts itself and then calls showTermsOrPost, so the terms
        // step always follows the data step.
        if (lottery.isRequiresAddress() || lottery.isRequiresBirthDate()) {
            show(DataFragment.Builder().addData(document, lottery, data));
        } else {
            showTermsOrPost();
        }
    }

    /**
     * After the data: the terms screen when required, else the participation is posted.
     */
    protected void showTermsOrPost() {
        if (lottery.isRequiresTerms()) {
            show(TermsFragment.Builder().addData(document, lottery, data));
        } else {
            post();
        }
    }

    private void show(Fragment fragment) {
        // replace with addToBackStack keeps the earlier screen on the back stack, so popBackStack
        // in prepareBar can return to it.
        getFragmentManager().beginTransaction()
                .replace(R.id.fullscreen_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    protected void post() {
        // The dialog is hidden in both callbacks before the activity ends.
        final ProgressDialog dialog = ProgressUtils.showDefaultDialog(getActivity());
        LotteryUtils.postForLottery(document, lottery, data, new ResponseHandler<Void>() {
            @Override
            public void onSuccess(Void response) {
                ProgressUtils.hideDialog(dialog);
                finishWith(R.string.lottery_upload_success);
            }

            @Override
            public void onFailure(Throwable throwable) {
                ProgressUtils.hideDialog(dialog);
                finishWith(R.string.lottery_upload_failure);
            }
        });
    }

    private void finishWith(int message) {
        Activity activity = getActivity();
        // Null when the fragment is already detached as the answer arrives; then there is no
        // message and no finish.
        if (activity != null) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }
}
