/*
 * ListView that asks its listener for another page when scrolled to the end, showing a footer view
 * until addNewData is called. onScroll is the trigger, and isLoading blocks repeat requests from
 * the trigger until addNewData appends the rows and clears it. Callers must call setLoadingView
 * and setListener, and set the adapter through the typed setAdapter overload, before the first
 * scroll reaches the end.
 */
package com.cyrimex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cyrimex.android.adapters.OrderListAdapter;
import com.cyrimex.android.model.OrderListItem;

import java.util.List;

/**
 * ListView that loads more data when the bottom is reached and shows a loading footer meanwhile.
 *
 */
public class OrderEndlessListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Stays true until addNewData runs, so a load that never calls it stops every later trigger.
     */
    private boolean isLoading;
    private EndlessListener listener;
    private View footer;
    private OrderListAdapter adapter;

	public OrderEndlessListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    public OrderEndlessListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public OrderEndlessListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public void setListener(EndlessListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A missing or empty adapter never triggers a load.
        if(getAdapter() == null)
            return;

        if(getAdapter().getCount() == 0)
            return;

        // visibleEnd is one past the last visible row, e.g. first 10 with 5 visible gives 15,
        // which loads when the total is 15.
        int visibleEnd = visibleItemCount + firstVisibleItem;
        if(visibleEnd >= totalItemCount && !isLoading) {
            // Shows the loading footer during the fetch; footer must already be inflated by
            // setLoadingView.
            addFooterView(footer);
            isLoading = true;
            // Throws NullPointerException if setListener was never called.
            listener.loadData();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    

    public void setLoadingView(int resId) {
        LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footer = inflater.inflate(resId, null);
        // Adds the footer before any adapter is set, which older Android versions require for
        // footers; setAdapter then removes it until a load starts.
        addFooterView(footer);
    }

    /**
     * Overloads rather than overrides ListView.setAdapter, so only a call with an OrderListAdapter
     * stores the adapter that addNewData appends to.
     */
    public void setAdapter(OrderListAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
        removeFooter();
    }

    /**
     * Appends after the rows already shown; an empty list still clears isLoading, so the next
     * scroll to the end triggers again.
     */
    public void addNewData(List<OrderListItem> data) {
        removeFooter();
        adapter.addAll(data);
        adapter.notifyDataSetChanged();
        isLoading = false;
    }

    public void removeFooter() {
        // Does nothing when the footer is not attached.
        removeFooterView(footer);
    }

    public static interface EndlessListener {
        public void loadData();
    }

	public EndlessListener getListener() {
		return listener;
	}

}
