/*
 * Lets the user pick how many seconds pass between new sounds (1 to 5) and how many sounds play at
 * once (2 to 6), each shown as a row of tappable numbers. Both values are read from string
 * preferences when the fragment object is built. onCreateView inflates one number view per choice
 * and highlights the one that matches the stored value. onClick resets every view in the tapped
 * row, writes the new value back to preferences and highlights the tapped view. The view tag
 * ("interval" or "parallel") tells onClick which row a tap came from.
 */
package com.pelvitia.controls.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvitia.utils.IsleepEngine;
import com.pelvitia.zleep.R;

import java.util.ArrayList;

public class FragmentPlayback extends Fragment implements View.OnClickListener {
    private int colorTheme;
    private LinearLayout soundInterval, soundParallel;
    /**
     * Keeps the number views of each row so onClick can reset them all before highlighting the new
     * choice.
     */
    private ArrayList<TextView> interval = new ArrayList<>();
    private ArrayList<TextView> parallel = new ArrayList<>();

    /**
     * The interval is stored in milliseconds as a string; the default "2000" selects the "2"
     * button. A non-numeric stored value makes parseInt throw while the fragment is being
     * constructed.
     */
    private int newSoundIntervel = Integer.parseInt(IsleepEngine.getPreferencesString("new_sound", "2000"));
    private int maximumSoundThread = Integer.parseInt(IsleepEngine.getPreferencesString("parallel_sounds", "4"));

    public static FragmentPlayback newInstance(int colorTheme) {
        FragmentPlayback fragmentFirst = new FragmentPlayback();
        Bundle args = new Bundle();
        args.putInt("color", colorTheme);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_playback, container, false);
        colorTheme = getArguments().getInt("color");

        soundInterval = view.findViewById(R.id.ll_sound_interval);
        soundParallel = view.findViewById(R.id.ll_sound_parallel);
        // This local variable shadows the interval field, which is why the list is reached as
        // this.interval below.
        TextView interval;
        View textLayout;


        // There is one button per second from 1 to 5; its label is the value used when it is
        // tapped.
        for (int count = 1; count <= 5; count++) {
            textLayout = getLayoutInflater().inflate(R.layout.playback_text_view, container, false);
            interval = textLayout.findViewById(R.id.tv_number);
            interval.setText(count + "");
            interval.setTag("interval");
            // The number view may sit inside the inflated layout root, and addView throws if a
            // view already has a parent, so it is detached first.
            if (interval.getParent() != null) {
                ((ViewGroup) interval.getParent()).removeView(interval);
            }
            // Integer division maps milliseconds to a label: 2000 and 2500 both highlight "2", and
            // anything from 6000 up highlights no button.
            if (newSoundIntervel / 1000 == count) {
                interval.setBackgroundColor(colorTheme);
                interval.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                interval.setTextColor(getResources().getColor(R.color.App_White));

            } else {
                interval.setBackgroundColor(getResources().getColor(R.color.App_Black));
                interval.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                interval.setTextColor(getResources().getColor(R.color.App_Text_Color));
            }
            // Add the text view to the parent layout
            soundInterval.addView(interval);
            this.interval.add(interval);
            interval.setOnClickListener(this);
        }


        // The parallel-sound choices run from 2 to 6, compared directly with the stored count.
        for (int count = 2; count <= 6; count++) {
            textLayout = getLayoutInflater().inflate(R.layout.playback_text_view, container, false);
            interval = textLayout.findViewById(R.id.tv_number);
            interval.setText(count + "");
            interval.setTag("parallel");
            if (interval.getParent() != null) {
                ((ViewGroup) interval.getParent()).removeView(interval);
            }
            if (maximumSoundThread == count) {
                interval.setBackgroundColor(colorTheme);
                interval.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                interval.setTextColor(getResources().getColor(R.color.App_White));

            } else {
                interval.setBackgroundColor(getResources().getColor(R.color.App_Black));
                interval.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                interval.setTextColor(getResources().getColor(R.color.App_Text_Color));
            }
            // Add the text view to the parent layout
            soundParallel.addView(interval);
            this.parallel.add(interval);
            interval.setOnClickListener(this);
        }


        return view;

    }

    @Override
    public void onClick(View view) {
        // A tap only resets the row it came from; the clicked view is highlighted after either
        // branch.
        if (view.getTag().equals("interval")) {
            for (TextView textView : interval) {
                textView.setBackgroundColor(getResources().getColor(R.color.App_Black));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textView.setTextColor(getResources().getColor(R.color.App_Text_Color));
            }
            // The label is in seconds, so tapping "3" stores "3000", in the same milliseconds
            // format the field was read in.
            newSoundIntervel = Integer.parseInt(((TextView) view).getText().toString()) * 1000;
            IsleepEngine.setPreferencesString("new_sound", "" + newSoundIntervel);
        } else if (view.getTag().equals("parallel")) {
            for (TextView textView : parallel) {
                textView.setBackgroundColor(getResources().getColor(R.color.App_Black));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textView.setTextColor(getResources().getColor(R.color.App_Text_Color));
            }
            maximumSoundThread = Integer.parseInt(((TextView) view).getText().toString());
            // The label text is stored as it is, for example "4", which matches the
            // parallel_sounds format.
            IsleepEngine.setPreferencesString("parallel_sounds", "" + ((TextView) view).getText().toString());
        }
        ((TextView) view).setBackgroundColor(colorTheme);
        ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        ((TextView) view).setTextColor(getResources().getColor(R.color.App_White));
    }
}
