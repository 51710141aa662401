/*
 * Shows a pull-to-refresh list of categories, marks the one passed to setSelectedCategory with a
 * check, and reports a tap to the Callback before popping itself off the back stack. Categories
 * come from the PreloadContent when it already holds them; otherwise a delayed refresh calls
 * HttpClient.getCategories, and the response is written back into PreloadContent so a later
 * instance built with the same object skips the request. The chained setters must run before
 * onCreateView, which reads preloadContent and selectedCategory. isLoadingData keeps a pull
 * gesture and the initial refresh from starting two requests at once.
 */
package de.belmevan.pulsschlag.gui.fragments.content;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Category;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;

import java.util.List;

public class SelectCategoryFragment extends BaseFragment {

    /**
     * Factory for a blank instance; configure it through the chained setters, each of which
     * returns this.
     */
    public static SelectCategoryFragment Builder() {
        return new SelectCategoryFragment();
    }

    // Tag for Log
    private static final String TAG = SelectCategoryFragment.class.getSimpleName();

    // Components
    private PullToRefreshListView list;
    private CategoryAdapter adapter;

    /**
     * True from the start of loadData until its success or failure handler runs; onRefresh skips
     * the request while it is set.
     */
    private boolean isLoadingData = false;

    private PreloadContent preloadContent;
    private Category selectedCategory;

    private SelectCategoryFragment.Callback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.prepareView(savedInstanceState);

        // Inflate view
        View v = inflater.inflate(R.layout.select_category_frame, null);

        // get list
        list = (PullToRefreshListView) v.findViewById(R.id.list);

        // back button
        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // configure adapter
        adapter = new SelectCategoryFragment.CategoryAdapter(getActivity(), R.layout.select_category_cell);

        // configure list
        list.setShowViewWhileRefreshing(true);
        list.setEmptyView(inflater.inflate(R.layout.list_empty_view, null));
        list.setAdapter(adapter);
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                SelectCategoryFragment.this.onRefresh();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // List positions are one higher than adapter indexes here, so a tap at position 1
                // maps to adapter item 0.
                Category category = adapter.getItem(position - 1);
                SelectCategoryFragment.CellViewHolder holder = (SelectCategoryFragment.CellViewHolder) v.getTag();

                // Check if the category is selected
                boolean isEqual = category.equals(selectedCategory);

                // Set checked
                holder.checked.setVisibility(isEqual ? View.GONE : View.VISIBLE);

                // Set category if not selected
                if (callback != null) {
                    // Tapping the row that is already selected deselects it, so its check is
                    // hidden and the callback receives null; any other row gets its check shown
                    // and is passed on.
                    callback.onSelection(isEqual ? null : category);
                }

                // Dismiss view
                getFragmentManager().popBackStack();
            }
        });

        // Load Data
        if (preloadContent != null && preloadContent.getCategories() != null) {
            adapter.addAll(preloadContent.getCategories());
        } else {
            // Without preloaded categories the list starts empty and is filled by the delayed
            // refresh.
            refreshData();
        }

        // Return view
        return v;
    }

    private void refreshData() {
        // Posted with a 500 ms delay so it runs after onCreateView has returned. setRefreshing
        // only shows the refresh state; the request itself starts here, through onRefresh.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                list.setRefreshing();
                onRefresh();
            }
        }, 500);
    }

    /**
     * Shared entry point for the pull gesture and the delayed initial refresh.
     */
    private void onRefresh() {
        // Only Refresh if there isn't still a Network Request
        if (!isLoadingData) {
            loadData();
        }
    }

    /**
     * Replaces the whole adapter content with each response; on failure the list is emptied so the
     * empty view shows. Both paths end the refresh animation and clear isLoadingData, which
     * onRefresh checks before it starts another request.
     */
    private void loadData() {
        isLoadingData = true;
        HttpClient.shared().getCategories(new ResponseHandler<List<Category>>() {
            @Override
            public void onSuccess(List<Category> response) {
                adapter.clear();
                adapter.addAll(response);
                // Caching the response lets the next fragment that receives this PreloadContent
                // fill its list without a request.
                if (preloadContent != null) {
                    preloadContent.setCategories(response);
                }
                adapter.notifyDataSetChanged();
                list.onRefreshComplete();
                isLoadingData = false;
            }

            @Override
            public void onFailure(Throwable throwable) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                list.onRefreshComplete();
                isLoadingData = false;
            }
        });
    }

    /**
     * Adapter
     */
    private static class CellViewHolder {
        private TextView textLabel;
        private View checked;

        /**
         * Looks up the row's label and check view once; getView stores the holder as the row's tag
         * so recycled rows skip findViewById.
         */
        public CellViewHolder(View v) {
            textLabel = (TextView) v.findViewById(R.id.text);
            checked = v.findViewById(R.id.checked);
        }
    }

    private class CategoryAdapter extends ArrayAdapter<Category> {

        private Context context;

        public CategoryAdapter(Context context, int resource) {
            super(context, resource);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CellViewHolder holder;

            // A recycled row is reused only when it carries a holder tag; otherwise a fresh cell
            // is inflated and tagged.
            if (convertView != null && convertView.getTag() != null) {
                holder = (CellViewHolder) convertView.getTag();
            } else {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.select_category_cell, null);
                holder = new CellViewHolder(convertView);
                convertView.setTag(holder);
            }

            // A recycled row may still show the check of the category it held before, so every row
            // starts with empty text and a hidden check before binding.
            prepareForReuse(holder);

            // Get Category
            Category category = getItem(position);

            holder.textLabel.setText(category.getName());

            // Only the row equal to selectedCategory gets the check, and the comparison uses
            // Category.equals.
            if (category.equals(selectedCategory)) {
                holder.checked.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private void prepareForReuse(SelectCategoryFragment.CellViewHolder holder) {
            holder.textLabel.setText(null);
            holder.checked.setVisibility(View.GONE);
        }
    }

    /**
     * Must be set before onCreateView; loadData also stores fetched categories into this object.
     */
    public SelectCategoryFragment setPreloadContent(PreloadContent preloadContent) {
        this.preloadContent = preloadContent;
        return this;
    }

    public SelectCategoryFragment setCallback(SelectCategoryFragment.Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Read by getView and by the click handler; null means no row starts checked.
     */
    public SelectCategoryFragment setSelectedCategory(Category selectedCategory) {
        this.selectedCategory = selectedCategory;
        return this;
    }

    public interface Callback {
        /**
         * Receives the tapped category, or null when the user tapped the category that was already
         * selected.
         */
        public void onSelection(Category category);
    }
}
