/*
 * Becomes the bound ViewPager's page-change listener and keeps the current position in
 * mCurrentPage. It re-reads the adapter's page title whenever a page is selected, setCurrentItem
 * runs or notifyDataSetChanged is called. setViewPager must come first, since every other method
 * uses the pager. An extra listener set through setOnPageChangeListener receives each event after
 * the indicator has handled it.
 */
package com.garvaro.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the title of the bound pager's current page, taken from its adapter's getPageTitle. It
 * becomes the pager's OnPageChangeListener and forwards every event to the listener set through
 * setOnPageChangeListener.
 */
public class TitlePageIndicator extends TextView implements PageIndicator {

    private ViewPager mViewPager;
    /**
     * Null means events stop here. Set it through this class rather than on the pager, because
     * setViewPager replaces the pager's own listener.
     */
    private ViewPager.OnPageChangeListener mListener;
    /**
     * The position showTitle reads: taken from the pager on bind and updated on every selection
     * and on setCurrentItem.
     */
    private int mCurrentPage;

    public TitlePageIndicator(Context context) {
        super(context);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setViewPager(ViewPager view) {
        mViewPager = view;
        mViewPager.setOnPageChangeListener(this);
        // Starts from the pager's own position, so a pager that was already turned shows the right
        // title.
        mCurrentPage = mViewPager.getCurrentItem();
        showTitle();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        // Runs after binding, so the pager moves and the title follows.
        setCurrentItem(initialPosition);
    }

    /**
     * Needs a bound pager.
     */
    @Override
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        showTitle();
    }

    @Override
    public void notifyDataSetChanged() {
        // Only the title is re-read and the position stays. If the adapter shrinks from 3 pages to
        // 2 while on page 2, the text becomes empty.
        showTitle();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        showTitle();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * Empty when the pager has no adapter, no page at the current position or no title for it.
     */
    private void showTitle() {
        PagerAdapter adapter = mViewPager.getAdapter();
        CharSequence title = null;
        // With 2 pages and mCurrentPage at 2, no title is read and the text stays empty.
        if (adapter != null && mCurrentPage < adapter.getCount()) {
            title = adapter.getPageTitle(mCurrentPage);
        }
        setText(title != null ? title : "");
    }
}
