/*
 * Stand-in for the parallax-scroll library's ParallaxListView (com.nirhart.parallaxscroll.views):
 * a ListView whose parallaxed header scrolls away slower than the rows.
 */
package com.nirhart.parallaxscroll.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * The header added by {@link #addParallaxedHeaderView(View)} sits in a clipping frame at the top of
 * the list. While the list scrolls it away, the header is moved back down by part of the distance,
 * so it leaves at {@link #PARALLAX_RATE} of the rows' speed. An OnScrollListener set by the app
 * still hears every scroll.
 */
public class ParallaxListView extends ListView {
    /** How fast the header moves compared with the rows. */
    private static final float PARALLAX_RATE = 0.5F;

    private FrameLayout headerFrame;
    private View parallaxedHeader;
    private OnScrollListener appScrollListener;

    public ParallaxListView(Context context) {
        super(context);
        init();
    }

    public ParallaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ParallaxListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Adds the view as a list header that scrolls at the slower rate.
     */
    public void addParallaxedHeaderView(View view) {
        headerFrame = new FrameLayout(getContext());
        headerFrame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        parallaxedHeader = view;
        addHeaderView(headerFrame);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        appScrollListener = listener;
    }

    private void init() {
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (appScrollListener != null) {
                    appScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                moveHeader(firstVisibleItem);
                if (appScrollListener != null) {
                    appScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    private void moveHeader(int firstVisibleItem) {
        if (parallaxedHeader == null) {
            return;
        }
        if (firstVisibleItem == 0 && headerFrame.getParent() == this) {
            // top is 0 at rest and goes negative as the header scrolls off
            int top = headerFrame.getTop();
            parallaxedHeader.setTranslationY(-top * (1.0F - PARALLAX_RATE));
        }
    }
}
