/*
 * Builds the four pages of a place's screen from one Place and one theme colour: sounds at 0,
 * timer at 1, playback at 2, and about for any other position. Since getCount returns four,
 * position 3 is the only one reaching the default branch.
 */
package com.pelvitia.controls;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pelvitia.controls.fragment.FragmentAbout;
import com.pelvitia.controls.fragment.FragmentPlayback;
import com.pelvitia.controls.fragment.FragmentSounds;
import com.pelvitia.controls.fragment.FragmentTimer;
import com.pelvitia.model.Place;

/**
 * The place screen's pages in the bottom bar's order: sounds, timer, playback, about.
 */
public class SoundPlayerAdapter extends FragmentPagerAdapter {
    private Place place;
    private int colorTheme;

    public SoundPlayerAdapter(FragmentManager fm, Place place, int colorTheme) {
        super(fm);
        this.place = place;
        this.colorTheme = colorTheme;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return FragmentSounds.newInstance(place, colorTheme);
            case 1:
                return FragmentTimer.newInstance(colorTheme);
            case 2:
                return FragmentPlayback.newInstance(colorTheme);
            default:
                return FragmentAbout.newInstance(place, colorTheme);
        }
    }

    @Override
    public int getCount() {
        // Must match getItem's cases plus its default; a higher count would repeat the about page.
        return 4;
    }
}
