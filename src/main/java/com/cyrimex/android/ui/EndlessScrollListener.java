package com.cyrimex.android.ui;

import android.widget.AbsListView;

/**
 * Asks for page 1, then for the next page each time the last item shows, once the previous page
 * has reported through notifyMorePages that another one exists.
 */
public class EndlessScrollListener implements AbsListView.OnScrollListener {

    private final RefreshListener listener;
    private int page = 1;
    private boolean isLoading;

    public EndlessScrollListener(AbsListView view, RefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Setting the listener reports a scroll on the empty grid, which requests page 1.
        if (firstVisibleItem + visibleItemCount >= totalItemCount && !isLoading) {
            isLoading = true;
            listener.onRefresh(page);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    public void notifyMorePages() {
        page++;
        isLoading = false;
    }

    public interface RefreshListener {
        void onRefresh(int pageNumber);
    }
}
