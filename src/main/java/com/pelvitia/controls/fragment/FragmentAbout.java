/*
 * Shows a place's description on an about screen, with a round profile image whose border takes
 * the theme colour. newInstance stores the place and colour in the argument bundle, and
 * onCreateView reads them back, so the fragment has to be built through newInstance for the
 * arguments to be there.
 */
package com.pelvitia.controls.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvitia.model.Place;
import com.pelvitia.zleep.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class FragmentAbout extends Fragment {
    private int colorTheme;
    private Place place;

    private TextView authorName, info;
    private CircleImageView image;

    /**
     * Static instance
     *
     * @return A new instance of fragment.
     */
    public static FragmentAbout newInstance(Place place, int colorTheme) {
        FragmentAbout fragmentFirst = new FragmentAbout();
        Bundle args = new Bundle();
        // The keys "place" and "color" must match the keys onCreateView reads; a mismatch gives a
        // null place or a colour of 0.
        args.putParcelable("place", place);
        args.putInt("color", colorTheme);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // Receive place
        place = getArguments().getParcelable("place");
        // Theme color
        colorTheme = getArguments().getInt("color");

        authorName = view.findViewById(R.id.tv_author_name);
        info = view.findViewById(R.id.tv_info);
        image = view.findViewById(R.id.profile_image);
        // colorTheme is a packed colour value, not a resource id, so it goes straight to the
        // border.
        image.setBorderColor(colorTheme);

        // The description comes from the unparcelled Place; if the argument was missing, place is
        // null and this line throws.
        info.setText(place.description);

        return view;

    }
}
