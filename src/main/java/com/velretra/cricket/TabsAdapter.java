/*
 * Keeps the action bar's tabs and the pager's pages in step by index. Each addTab call appends one
 * entry to mTabs and one tab to the bar, so the tab at position i and the page at position i
 * always come from the same TabInfo. The pager asks getItem for a page's fragment, built from the
 * stored class and arguments. Selecting a tab looks up its TabInfo to move the pager, and settling
 * on a page selects the tab with that index. Tabs must be added only through addTab, or the two
 * index lists drift apart.
 */
package com.velretra.cricket;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import java.util.ArrayList;

/**
 * Joins the action bar's tabs to the pages of a ViewPager: each tab's page is an instance of its
 * fragment class; selecting a tab shows its page, and swiping to a page selects its tab.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener,
        ViewPager.OnPageChangeListener {
    private final ActionBarActivity mActivity;
    private final ActionBar mActionBar;
    private final ViewPager mViewPager;
    /**
     * Order here is the page order and matches the order tabs were added to the action bar.
     */
    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

    static final class TabInfo {
        private final Class<?> clss;
        private final Bundle args;

        TabInfo(Class<?> clss, Bundle args) {
            this.clss = clss;
            this.args = args;
        }
    }

    public TabsAdapter(ActionBarActivity activity, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        mActivity = activity;
        mActionBar = activity.getSupportActionBar();
        mViewPager = pager;
        // The constructor registers this object as both the pager's adapter and its page listener,
        // so a pager must not be given another listener afterwards or swipes stop moving the tabs.
        mViewPager.setAdapter(this);
        mViewPager.setOnPageChangeListener(this);
    }

    public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
        TabInfo info = new TabInfo(clss, args);
        // The TabInfo itself is the tag, so onTabSelected can find the tab's page by object
        // identity without storing an index.
        tab.setTag(info);
        tab.setTabListener(this);
        mTabs.add(info);
        mActionBar.addTab(tab);
        // Without this the pager would keep the old page count and never show the new page.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = mTabs.get(position);
        // The fragment is created from the class name with the stored arguments, which may be
        // null; the pager calls this only when it has no fragment for that position yet.
        return Fragment.instantiate(mActivity, info.clss.getName(), info.args);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Selecting the tab with the same index as the page keeps the bar in step with a swipe.
        mActionBar.setSelectedNavigationItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        Object tag = tab.getTag();
        // Compares by identity with each stored TabInfo; a tab whose tag was not set by addTab
        // matches nothing and leaves the page unchanged.
        for (int i = 0; i < mTabs.size(); i++) {
            if (mTabs.get(i) == tag) {
                mViewPager.setCurrentItem(i);
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
