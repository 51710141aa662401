/*
 * Shows a question lottery's answers as radio buttons and stores the chosen answer's id in
 * LotteryData. The buttons are built from the answer list in onCreateView, and the one whose id
 * matches data is checked again. onNext turns the checked button's view id back into a list
 * position and then moves to the next step.
 */
package de.belmevan.pulsschlag.gui.fragments.content.lottery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Lottery;

/**
 * Question lottery: the user picks one of the answers; its id goes into the LotteryData.
 */
public class QuestionFragment extends LotteryFragment {

    private static final String TAG = QuestionFragment.class.getSimpleName();

    public static QuestionFragment Builder() {
        return new QuestionFragment();
    }

    /**
     * Must be called before the first show, since onCreateView reads lottery and data.
     */
    public QuestionFragment addData(Document document, Lottery lottery, LotteryData data) {
        setData(document, lottery, data);
        return this;
    }

    private RadioGroup answersGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.prepareView(savedInstanceState);

        View v = inflater.inflate(R.layout.content_lottery_question, null);
        prepareBar(v);

        ((TextView) v.findViewById(R.id.lottery_question)).setText(lottery.getQuestion());

        // One radio button per answer; its id is the answer's position
        answersGroup = (RadioGroup) v.findViewById(R.id.lottery_answers);
        for (int i = 0; i < lottery.getAnswers().size(); i++) {
            Lottery.Answer answer = lottery.getAnswers().get(i);
            RadioButton button = new RadioButton(getActivity());
            // The view id is the position plus one, so the first button gets 1 and no button
            // clashes with -1, which means nothing is checked.
            button.setId(i + 1);
            button.setText(answer.getText());
            // With no stored answer, equals gets null and returns false, so no button starts
            // checked.
            button.setChecked(answer.getId().equals(data.getAnswerId()));
            answersGroup.addView(button);
        }

        v.findViewById(R.id.lottery_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext();
            }
        });

        return v;
    }

    private void onNext() {
        int checked = answersGroup.getCheckedRadioButtonId();
        if (checked == -1) {
            Toast.makeText(getActivity(), R.string.toast_lottery_answer_missing, Toast.LENGTH_SHORT).show();
            return;
        }

        // Reverses the +1 above: a checked id of 3 selects answers.get(2), the third answer, and
        // stores its id.
        data.setAnswerId(lottery.getAnswers().get(checked - 1).getId());
        showDataOrGoOn();
    }
}
