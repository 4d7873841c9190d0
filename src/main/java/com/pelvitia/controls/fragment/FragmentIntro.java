/*
 * Shows one intro slide whose image, title, description and background colour travel in the
 * fragment's arguments. Create it through newInstance: onCreateView reads all four values from
 * getArguments, and a fragment made with the plain constructor has no arguments to read. Keeping
 * the values in arguments lets the slide be rebuilt when the system recreates the fragment.
 */
package com.pelvitia.controls.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvitia.zleep.R;

/**
 * One intro slide: an image, a title and a description on the slide's colour.
 */
public class FragmentIntro extends Fragment {

    public static FragmentIntro newInstance(int drawable, String title, String description, int color) {
        FragmentIntro fragment = new FragmentIntro();
        Bundle args = new Bundle();
        args.putInt("drawable", drawable);
        args.putString("title", title);
        args.putString("description", description);
        args.putInt("color", color);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_slide, container, false);
        // color is a colour value, while drawable is a resource id passed to setImageResource.
        view.setBackgroundColor(getArguments().getInt("color"));
        ((ImageView) view.findViewById(R.id.iv_image)).setImageResource(getArguments().getInt("drawable"));
        ((TextView) view.findViewById(R.id.tv_title)).setText(getArguments().getString("title"));
        ((TextView) view.findViewById(R.id.tv_info)).setText(getArguments().getString("description"));
        return view;
    }
}
