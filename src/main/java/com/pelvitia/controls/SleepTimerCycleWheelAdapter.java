/*
 * Gives the timer wheel one text view per minutes string, inflated from playback_text_view.
 * getItem returns the same string that getView shows, so the wheel's selected item matches its
 * label.
 */
package com.pelvitia.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvitia.zleep.R;

import github.hellocsl.cursorwheel.CursorWheelLayout;

import java.util.List;

/**
 * One text view per minutes value on the timer wheel.
 */
public class SleepTimerCycleWheelAdapter extends CursorWheelLayout.CycleWheelAdapter {
    private Context context;
    private List<String> minutes;

    public SleepTimerCycleWheelAdapter(Context context, List<String> minutes) {
        this.context = context;
        this.minutes = minutes;
    }

    @Override
    public int getCount() {
        return minutes.size();
    }

    @Override
    public View getView(View parent, int position) {
        // Inflated with no parent, so layout attributes on the layout's root are not applied.
        TextView text = (TextView) LayoutInflater.from(context).inflate(R.layout.playback_text_view, null);
        text.setText(minutes.get(position));
        return text;
    }

    @Override
    public Object getItem(int position) {
        return minutes.get(position);
    }
}
