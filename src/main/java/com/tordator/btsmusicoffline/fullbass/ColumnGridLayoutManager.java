package com.tordator.btsmusicoffline.fullbass;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On large screens the span count is raised so each column keeps roughly the width it would have
 * if the default span count covered the whole screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    // weak reference to prevent from leaks
    
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    
    /**
     * Mirrors the last value passed to setSpanCount. Attaching and the layout listener use it as
     * the base count, and apply the count they compute through the superclass, so the base stays.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the default when there is no view or it has no width yet. Example: screen 1200 and
     * default 3 give a desired width of 400. A width of 1600 tries 3 (533), 4 (400) and 5 (320),
     * and picks 4.
     */
    protected final int calculateSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();

        if(recyclerView == null) {
            return defaultSpanCount;
        }

        // RecyclerView is not ready, await for layout to be ready
        
        if( recyclerView.getWidth() == 0) {
            // Subscribe to the changes
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new SpanUpdateListener(recyclerView));
            // Each zero-width call adds a listener, and each listener removes itself after its
            // first layout.
            return defaultSpanCount;
        }

        // Recyclerview exists and is ready, update the width
        
        final Context context = recyclerView.getContext();
        
        boolean display600dp = ScreenUtils.isLargeScreen(context);
        
        int result = defaultSpanCount;

        if (display600dp) {
            final int recyclerViewWidth = recyclerView.getWidth();
            final int screenWidth = ScreenUtils.getScreenWidth(context);

            // Tries counts from the default up to the default plus 8, and never returns fewer than
            // the default.
            final int numberOfColumnsToBrowse = 9;
            // defaultSpanCount must be positive, or this division throws.
            final int desiredColWidth = screenWidth/defaultSpanCount;
            int bestSpanCount = defaultSpanCount;
            int lastDifference = Integer.MAX_VALUE;

            // Pick the span count whose column width is closest to the desired one
            for (int i=0; i<numberOfColumnsToBrowse; i++) {
                final int candidateSpanCount = defaultSpanCount + i;
                final int columnWidth = recyclerViewWidth/candidateSpanCount;
                final int difference = Math.abs(columnWidth - desiredColWidth);

                if (difference < lastDifference) {
                    lastDifference = difference;
                    bestSpanCount = candidateSpanCount;
                } else if (difference > lastDifference) {
                    // Column width only shrinks as the count rises, so once the difference grows
                    // the loop stops. Ties keep the smaller count.
                    break;
                }
            }

            result = bestSpanCount;
        }

        return result;
    }

    
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // update span width
        
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // set null, no effect until onAttach() called
        
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }


        @SuppressWarnings("deprecation")
		@Override
        public final void onGlobalLayout() {
            // The listener is removed first so it runs only once. Versions before JELLY_BEAN only
            // have the older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Update span count (again);
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }

    }

}
