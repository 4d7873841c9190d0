/*
 * Edits the volume and occurrence of one sound with two seek bars and reports every change to the
 * host activity. It uses the framework android.app.Fragment, not the androidx one. The sound and
 * its list position come from the argument bundle. Progress changes write into the Sound object
 * and then call ActivityPlaceDetail.fragmentResult with that sound and its position.
 */
package com.pelvitia.controls.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.pelvitia.model.Sound;
import com.pelvitia.zleep.ActivityPlaceDetail;
import com.pelvitia.zleep.R;

public class FragmentSoundConfig extends Fragment implements SeekBar.OnSeekBarChangeListener {

    private SeekBar volume, sbOccurrence;
    private LinearLayout occurrence;
    /**
     * Stays false while onCreateView sets the starting progress, so those programmatic changes are
     * not reported as user edits.
     */
    private boolean initCompleted = false;
    private Sound sound;
    private int position;

    public static FragmentSoundConfig newInstance(Sound sound,  int position) {
        Bundle args = new Bundle();
        args.putParcelable("sound", sound);
        args.putInt("position", position);
        FragmentSoundConfig fragment = new FragmentSoundConfig();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Read bundle
     */
    private void readBundle(){
        // Must run before the views are set up, because their starting values come from sound.
        sound = getArguments().getParcelable("sound");
        position = getArguments().getInt("position");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Read the arguments passed to fragment
        readBundle();
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sound_config, container, false);

        volume = view.findViewById(R.id.sb_volume);
        sbOccurrence = view.findViewById(R.id.sb_occurrence);
        occurrence = view.findViewById(R.id.ll_occurrence);

        volume.setOnSeekBarChangeListener(this);
        // The listeners are attached before the starting progress is set, so setProgress does call
        // onProgressChanged; the initCompleted flag is what stops that call from being reported.
        sbOccurrence.setOnSeekBarChangeListener(this);
        // Set initial values from the sound
        sbOccurrence.setProgress(sound.priority);
        // The volume is a fraction scaled to the 0 to 100 bar, for example 0.35 gives 35; the cast
        // drops any remainder.
        volume.setProgress((int)(sound.volume * 100));
        // Hide the occurrence setting for the first position
        if(position == 0){
            // Position 0 never shows the occurrence control, so its priority can only change
            // through the stored value.
            occurrence.setVisibility(View.GONE);
        }

        // Init completed
        initCompleted = true;

        return view;

    }

    /**
     * Trigger event change
     */
    private void validateDataChange() {
        ((ActivityPlaceDetail) getActivity()).fragmentResult(sound, position);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        if (initCompleted) {
            if (seekBar.getId() == R.id.sb_volume) {
                // This converts back from the bar, so 35 becomes 0.35f.
                sound.volume = (float) i / 100;
                validateDataChange();
            }else {
                sound.priority = i;
                validateDataChange();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
