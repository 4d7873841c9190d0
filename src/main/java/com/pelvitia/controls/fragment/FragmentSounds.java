/*
 * Lists the sounds of one place in a single-column RecyclerView tinted with a theme colour.
 * newInstance puts the place and colour in the argument bundle. onCreateView gets the sound list
 * from IsleepEngine for that place, and initRecycleView gives it to a SoundAdapter with the
 * colour.
 */
package com.pelvitia.controls.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.logger.Logger;
import com.pelvitia.controls.SoundAdapter;
import com.pelvitia.model.Place;
import com.pelvitia.model.Sound;
import com.pelvitia.utils.IsleepEngine;
import com.pelvitia.zleep.R;

import java.util.List;

public class FragmentSounds extends Fragment {
    private int colorTheme;
    private Place place;
    private RecyclerView recyclerView;

    private List<Sound> sounds;
    /**
     * Logging prefix; it is joined to the message with no separator, so the log reads
     * "FragmentSoundsinitRecycleView".
     */
    private String TAG = "FragmentSounds";

    public static FragmentSounds newInstance(Place place, int colorTheme) {
        FragmentSounds fragmentFirst = new FragmentSounds();
        Bundle args = new Bundle();
        args.putParcelable("place", place);
        args.putInt("color", colorTheme);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sound_list_view, container, false);

        recyclerView = view.findViewById(R.id.rv_items);
        // The place is unparcelled and passed straight to the engine without being kept in the
        // place field.
        sounds = IsleepEngine.getSounds(getArguments().getParcelable("place"));
        // colorTheme must be read before initRecycleView, since the adapter takes it at
        // construction time.
        colorTheme = getArguments().getInt("color");
        initRecycleView();
        return view;

    }

    private void initRecycleView() {
        Logger.i(TAG + "initRecycleView");
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 1);
        recyclerView.setLayoutManager(gridLayoutManager);
        // The adapter gets the activity instead of the fragment context, so it can work with the
        // host activity.
        SoundAdapter adapter = new SoundAdapter(getActivity(), sounds, colorTheme);
        recyclerView.setAdapter(adapter);
    }
}
