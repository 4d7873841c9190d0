/*
 * Feeds a pager one FragmentPlaceCategory per Category, created from the category's id, and uses
 * the category's name as the page title. Positions are indices into the given list, so the list's
 * order is the page order.
 */
package com.pelvitia.controls;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pelvitia.controls.fragment.FragmentPlaceCategory;
import com.pelvitia.model.Category;

import java.util.List;

/**
 * One page of places per category, titled with the category's name.
 */
public class PlaceCategoryAdapter extends FragmentPagerAdapter {
    private List<Category> categories;

    public PlaceCategoryAdapter(FragmentManager fm, List<Category> categories) {
        super(fm);
        this.categories = categories;
    }

    @Override
    public Fragment getItem(int position) {
        return FragmentPlaceCategory.newInstance(categories.get(position).id);
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categories.get(position).name;
    }
}
