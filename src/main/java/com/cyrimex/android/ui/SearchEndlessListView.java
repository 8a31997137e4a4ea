/*
 * ListView for search results that asks its listener for another page when scrolled to the end and
 * shows a footer until addNewData arrives. onScroll is the trigger; isLoading holds off repeat
 * requests from that point until addNewData appends the products and clears it. setLoadingView,
 * setListener and the typed setAdapter overload must all run before the first scroll reaches the
 * end.
 */
package com.cyrimex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cyrimex.android.adapters.SearchAdapter;
import com.cyrimex.android.model.Product;

import java.util.List;

/**
 * ListView that loads more data when the bottom is reached and shows a loading footer meanwhile.
 *
 */
public class SearchEndlessListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Cleared only by addNewData, so a fetch that never delivers leaves further loads blocked.
     */
    private boolean isLoading;
    private EndlessListener listener;
    private View footer;
    private SearchAdapter adapter;

	public SearchEndlessListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    public SearchEndlessListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public SearchEndlessListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public void setListener(EndlessListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // No load is requested while the adapter is unset or holds no rows.
        if(getAdapter() == null)
            return;

        if(getAdapter().getCount() == 0)
            return;

        // visibleEnd is one past the last visible row, e.g. first 20 with 6 visible gives 26,
        // which loads when the total is 26.
        int visibleEnd = visibleItemCount + firstVisibleItem;
        if(visibleEnd >= totalItemCount && !isLoading) {
            // Shows the loading footer while fetching; it is null unless setLoadingView ran first.
            addFooterView(footer);
            isLoading = true;
            // A listener never set through setListener makes this throw NullPointerException.
            listener.loadData();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    

    public void setLoadingView(int resId) {
        LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footer = inflater.inflate(resId, null);
        // The footer goes in before any adapter, as older Android versions require; setAdapter
        // removes it again until a load begins.
        addFooterView(footer);
    }

    /**
     * An overload of ListView.setAdapter, not an override, so only a SearchAdapter passed here
     * becomes the adapter addNewData fills.
     */
    public void setAdapter(SearchAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
        removeFooter();
    }

    /**
     * Adds the products below the existing rows; an empty list still clears isLoading, so reaching
     * the end again triggers another load.
     */
    public void addNewData(List<Product> data) {
        removeFooter();
        adapter.addAll(data);
        adapter.notifyDataSetChanged();
        isLoading = false;
    }

    public void removeFooter() {
        // Has no effect when the footer is not attached.
        removeFooterView(footer);
    }

    public static interface EndlessListener {
        public void loadData();
    }

	public EndlessListener getListener() {
		return listener;
	}

}
