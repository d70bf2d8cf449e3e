package com.lorraren.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

    /**
     * Calls onLoadMore when the end of the list comes within visibleThreshold items of the visible
     * range. It then waits for the item count to grow before it can fire again.
     */
    public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
        // The current offset index of data you have loaded
        private int currentPage = 0;
        // The total number of items in the dataset after the last load
        private int previousTotal = 0;
        // True if we are still waiting for the last set of data to load.
        private boolean loading = true;
        private final LinearLayoutManager layoutManager;

        public EndlessScrollListener(LinearLayoutManager layoutManager) {
            this.layoutManager = layoutManager;
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            int visibleItemCount = view.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            // If the total item count is zero and the previous isn't, assume the
            // list is invalidated and should be reset back to initial state
            if (totalItemCount < previousTotal) {
                this.currentPage = 0;
                this.previousTotal = totalItemCount;
                // If the count drops to a non-zero value, the loading state is kept as it was.
                if (totalItemCount == 0) {
                    this.loading = true;
                }
            }
            // If it is still loading, we check to see if the dataset count has
            // changed, if so we conclude it has finished loading and update the current page
            // number and total item count.
            if (loading && (totalItemCount > previousTotal)) {
                loading = false;
                previousTotal = totalItemCount;
            }
            // If it isn't currently loading, we check to see if we have breached the visibleThreshold
            // and need to reload more data.
            // If we do need to reload some more data, we execute onLoadMore to fetch the data.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItemPosition + visibleThreshold)) {
                currentPage++;
                onLoadMore(currentPage, totalItemCount);
                // Stays true until the item count grows. If a load adds no items, no further loads
                // are triggered.
                loading = true;
            }
        }
        // The minimum amount of items to have below your current scroll position
        // before loading more.
        int visibleThreshold = 5;
        // Append more data into the adapter
        public abstract void onLoadMore(int page, int totalItemsCount);
    }
