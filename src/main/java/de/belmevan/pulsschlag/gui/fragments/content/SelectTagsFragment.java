/*
 * Edits the content's tag list with a token input field and a server-backed suggestion list.
 * Existing tags are copied into a local list and shown as tokens; a token listener then keeps that
 * list in step with every token added or removed, whether typed or picked from the suggestions.
 * Each text change cancels the previous suggestion request and queries HttpClient.getTagsByQuery
 * with the current text, and the results, or a single placeholder row when there are none, fill
 * the list. Submit writes the local list back through getContent().setTags; back leaves the
 * content's tags untouched.
 */
package de.belmevan.pulsschlag.gui.fragments.content;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.loopj.android.http.RequestHandle;
import com.tokenautocomplete.TokenCompleteTextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Tag;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.components.TagCompleteTextView;
import de.belmevan.pulsschlag.util.HttpUtils;
import de.belmevan.pulsschlag.util.KeyboardUtils;

import java.util.List;

public class SelectTagsFragment extends BaseFragment {

    public static SelectTagsFragment Builder() {
        return new SelectTagsFragment();
    }

    private static final int MAX_TAG_COUNT = 12;

    private static final String TAG = SelectTagsFragment.class.getSimpleName();

    private static class CellViewHolder {
        private TextView textLabel;
        private ImageView checked;

        public CellViewHolder(View v) {
            textLabel = (TextView) v.findViewById(R.id.text);
            checked = (ImageView) v.findViewById(R.id.checked);
        }
    }

    /**
     * List adapter with two modes: in empty mode every position renders list_empty_view instead of
     * a tag row, and setEmpty(true) adds one placeholder item so the list still has a row to show.
     */
    private static class TagAdapter extends ArrayAdapter<Tag> {

        private boolean empty;
        private Context context;

        public TagAdapter(Context context, int resource) {
            super(context, resource);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view;

            // Empty-mode rows are inflated fresh each time and carry no holder tag, so when such a
            // view is recycled for a tag row, the tag check below inflates a new cell.
            if (empty) {
                view = inflater.inflate(R.layout.list_empty_view, null);
            } else {
                CellViewHolder holder;

                if (convertView != null && convertView.getTag() != null) {
                    holder = (CellViewHolder) convertView.getTag();
                } else {
                    convertView = inflater.inflate(R.layout.tag_cell, null);
                    holder = new CellViewHolder(convertView);
                    convertView.setTag(holder);
                }

                // The reset hides any check left on a recycled row; the adapter keeps no record of
                // picked tags, so a rebound row always shows unchecked.
                prepareForReuse(holder);

                // Get Tag
                Tag tag = getItem(position);

                holder.textLabel.setText(tag.getName());

                view = convertView;
            }

            return view;
        }

        private void prepareForReuse(CellViewHolder holder) {
            holder.textLabel.setText(null);
            holder.checked.setVisibility(View.INVISIBLE);
        }

        /**
         * Switching on appends the placeholder to whatever items already exist, so callers clear
         * the adapter first; switching off removes nothing, which is why onSuccess clears before
         * it adds the new tags.
         */
        public TagAdapter setEmpty(boolean empty) {
            this.empty = empty;

            if (empty) {
                this.add(Tag.Builder());
            }

            return this;
        }
    }

    /**
     * Working copy of the content's tags; it is written to the content only when submit is
     * pressed.
     */
    private List<Tag> tags;

    private TagCompleteTextView inputField;
    private TextView hintLabel;
    private ListView list;

    private TagAdapter adapter;
    /**
     * Handle of the latest suggestion request, passed to the cancel task when the text changes
     * again.
     */
    private RequestHandle requestHandle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.prepareView(savedInstanceState);

        View v = inflater.inflate(R.layout.content_select_tags_frame, null);

        inputField = (TagCompleteTextView) v.findViewById(R.id.input);
        hintLabel = (TextView) v.findViewById(R.id.hint);
        list = (ListView) v.findViewById(R.id.list);

        // Back Button
        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackButton(v);
            }
        });

        // Submit Button
        v.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitButton(v);
            }
        });

        // A copy, so token edits leave the content's own list unchanged until submit.
        tags = Lists.newArrayList(getContent().getTags());

        // Configure hintLabel
        String hint = getString(R.string.content_tags_hint);
        String subline = getString(R.string.content_tags_hint_subline);
        // Hint and subline share one label: the hint is bold, and the subline, which starts after
        // the joining space, is 80% size; with a 4-character hint the bold span is 0–4 and the
        // subline starts at index 5.
        SpannableString text = new SpannableString(hint + " " + subline);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, hint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new RelativeSizeSpan(0.8f), hint.length() + 1, hint.length() + 1 + subline.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        hintLabel.setText(text);

        // Configure Tag Autocomplete TextView
        inputField.setAdapter(new ArrayAdapter<Tag>(getActivity(),
                android.R.layout.simple_list_item_1));

        // Add Tags
        for (Tag tag : tags) {
            Log.v(TAG, "Try to add Tag: " + tag.getName());
            // These initial tokens are added before the token listener and the text watcher are
            // registered, so they are not added to tags a second time and start no query.
            inputField.addTag(tag);
        }

        // Register to get input callback
        inputField.addTextChangedListener(onInput());

        // Register Listener
        inputField.setTokenListener(new TokenCompleteTextView.TokenListener() {
            @Override
            public void onTokenAdded(Object token) {
                Tag tag = (Tag) token;
                // Every new token, typed or picked from the list, lands in tags; duplicates are
                // not filtered here.
                tags.add(tag);
            }

            @Override
            public void onTokenRemoved(Object token) {
                Tag tag = (Tag) token;

                // Removes the first element equal to the token, as decided by Tag.equals.
                tags.remove(tag);
            }
        });

        // Register Callback
        inputField.setCallback(new TagCompleteTextView.Callback() {
            @Override
            public void onValidationError() {
                Toast.makeText(getActivity(), R.string.toast_tags_validation, Toast.LENGTH_SHORT).show();
            }
        });

        // Configure list adapter
        adapter = new TagAdapter(getActivity(), R.layout.tag_cell);
        // Starts in empty mode, so the list shows the placeholder view until the first query
        // answers.
        adapter.setEmpty(true);

        // Set adapter
        list.setAdapter(adapter);

        // Register click listener
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // Picking a suggestion goes through addTag, so the token listener adds it to tags.
                Tag tag = SelectTagsFragment.this.adapter.getItem(position);
                inputField.addTag(tag);

                SelectTagsFragment.CellViewHolder holder = (SelectTagsFragment.CellViewHolder) view.getTag();
                // Placeholder rows have no holder tag, so the check is set only on real tag rows.
                if (holder != null && holder.checked != null) {
                    ((CellViewHolder) view.getTag()).checked.setVisibility(View.VISIBLE);
                }
            }
        });

        // Posted so that focus and the keyboard are requested once the view is attached, not
        // during onCreateView.
        inputField.post(new Runnable() {
            @Override
            public void run() {
                inputField.requestFocus();
                KeyboardUtils.showKeyboard(getActivity());
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        Tracking.shared().gaTrackView(R.string.tracking_contribute_selecttag);
    }

    private TextWatcher onInput() {
        TextWatcher listener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do Nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do Nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Get Text
                String text = inputField.getCurrentText();

                // Cancel previous request
                if (requestHandle != null) {
                    // Each text change issues a new request, and the previous handle goes to the
                    // cancel task first.
                    new HttpUtils.AsyncCancelRequestTask().execute(requestHandle);
                }

                // Get Tags
                requestHandle = HttpClient.shared().getTagsByQuery(text, new ResponseHandler<List<Tag>>() {
                    @Override
                    public void onSuccess(List<Tag> response) {
                        adapter.clear();
                        adapter.addAll(response);
                        // clear ran first, so an empty response leaves only the placeholder item,
                        // while a non-empty one turns empty mode off.
                        adapter.setEmpty(response.size() == 0);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // On failure the list falls back to the placeholder row.
                        adapter.clear();
                        adapter.setEmpty(true);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        };
        return listener;
    }

    /**
     * Discards the token edits, because the local tags list is not written back.
     */
    private void onBackButton(View v) {
        KeyboardUtils.hideKeyboard(getActivity());
        getFragmentManager().popBackStack();
    }

    private void onSubmitButton(View v) {
        KeyboardUtils.hideKeyboard(getActivity());

        // Set tags
        getContent().setTags(tags);

        getFragmentManager().popBackStack();
    }
}
