// Stand-in for CommonFragmentViewPageAdapter of the Jieli component library
// (com.jieli.component), which no registry serves. A list of fragment pages; add and clean
// notify the ViewPager themselves, and every page is rebuilt on a change.
package com.jieli.component.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class CommonFragmentViewPageAdapter extends FragmentStatePagerAdapter {
    private final List<Fragment> mFragments = new ArrayList<>();

    public CommonFragmentViewPageAdapter(FragmentManager fm) {
        super(fm);
    }

    public void add(Fragment fragment) {
        mFragments.add(fragment);
        notifyDataSetChanged();
    }

    public void clean() {
        mFragments.clear();
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
