/*
 * Shows a circular wheel of sleep-timer lengths from 5 to 50 minutes and stores the one the user
 * picks. The wheel is made square and scaled to the fragment's smaller side once layout has run.
 * Choosing an item shows the minutes in the centre view and saves them under "sleep_time". The
 * wheel starts on the saved value.
 */
package com.pelvitia.controls.fragment;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvitia.controls.SleepTimerCycleWheelAdapter;
import com.pelvitia.utils.IsleepEngine;
import com.pelvitia.zleep.R;

import github.hellocsl.cursorwheel.CursorWheelLayout;

import java.util.ArrayList;
import java.util.List;

public class FragmentTimer extends Fragment {
    private CursorWheelLayout circleMenu;
    private TextView centerText;
    /**
     * The list is an instance field that outlives the view, so onCreateView clears it before
     * filling it again.
     */
    private List<String> data = new ArrayList<>();
    private int colorTheme;

    /**
     * Static instance
     *
     * @return A new instance of fragment.
     */
    public static FragmentTimer newInstance(int colorTheme) {
        FragmentTimer fragmentFirst = new FragmentTimer();
        Bundle args = new Bundle();
        args.putInt("color", colorTheme);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_timer, container, false);
        colorTheme = getArguments().getInt("color");

        circleMenu = view.findViewById(R.id.circle_menu);

        // Sizes are only known after layout, so the wheel is sized in a global layout listener,
        // which stays attached and runs on every layout pass.
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // In portrait the wheel is 89% of the width, for example 1080 wide by 1920 high
                // gives 961 by 961; otherwise it is 90% of the height.
                if (view.getWidth() < view.getHeight()) {
                    circleMenu.getLayoutParams().width = Math.round(view.getWidth() * 0.89f);
                    circleMenu.getLayoutParams().height = Math.round(view.getWidth() * 0.89f);
                } else {
                    circleMenu.getLayoutParams().width = Math.round(view.getHeight() * 0.9f);
                    circleMenu.getLayoutParams().height = Math.round(view.getHeight() * 0.9f);
                }
            }
        });


        centerText = view.findViewById(R.id.id_wheel_menu_center_item);

        // Change color when timer fragment is loaded.
        centerText.getBackground().setColorFilter(colorTheme, PorterDuff.Mode.SRC_ATOP);

        // Without this, a second onCreateView would add another ten entries to the ones already in
        // the list.
        data.clear();

        // Steps of 5 from 5 to 50 give ten entries, so entry index i holds (i + 1) * 5.
        for (int i = 5; i <= 50; i = i + 5) {
            data.add(i + "");
        }

        SleepTimerCycleWheelAdapter adapter = new SleepTimerCycleWheelAdapter(getContext(), data);
        circleMenu.setAdapter(adapter);

        circleMenu.setOnMenuSelectedListener(new CursorWheelLayout.OnMenuSelectedListener() {
            @Override
            public void onItemSelected(CursorWheelLayout parent, View view, int pos) {
                centerText.setText(data.get(pos) + "\nMinutes");
                // The minutes are stored as a plain number string, for example "25", which is the
                // format the setSelection line parses.
                IsleepEngine.setPreferencesString("sleep_time", "" + data.get(pos));
            }
        });
        // Reverses the index mapping: a saved "25" gives 25 / 5 - 1 = 4, the "25" entry, and the
        // default "5" gives index 0. A value that is not a multiple of 5 rounds down, so 27 also
        // gives 4.
        circleMenu.setSelection(Integer.parseInt(IsleepEngine.getPreferencesString("sleep_time", "5")) / 5 - 1);
        return view;

    }
}
