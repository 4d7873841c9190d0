/*
 * Lists the places of one category in a grid whose column count follows the screen width. The
 * category id goes through the argument bundle under "id". onCreateView fetches the matching
 * places from IsleepEngine, and initRecycleView hands them to a PlaceAdapter. The RecyclerView has
 * to be found before initRecycleView runs, because that method sets its layout manager and
 * adapter.
 */
package com.pelvitia.controls.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvitia.controls.PlaceAdapter;
import com.pelvitia.model.Place;
import com.pelvitia.utils.IsleepEngine;
import com.pelvitia.zleep.R;

import java.util.List;

public class FragmentPlaceCategory extends Fragment {

    private RecyclerView recyclerView;

    private List<Place> places;

    public static FragmentPlaceCategory newInstance(int category) {
        Bundle args = new Bundle();
        args.putInt("id", category);
        FragmentPlaceCategory fragment = new FragmentPlaceCategory();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_place_category, container, false);

        recyclerView = view.findViewById(R.id.rv_items);
        // Only the id travels in the bundle; the places are looked up again each time the view is
        // created.
        places = IsleepEngine.getPlacesByCategoryID(getArguments().getInt("id"));
        initRecycleView();
        return view;

    }

    private void initRecycleView() {
        // Columns equal screen width in dp divided by 300, e.g. 720dp gives 2, and at least 1.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), Math.max(1, getResources().getConfiguration().screenWidthDp / 300));
        recyclerView.setLayoutManager(gridLayoutManager);
        // The adapter gets the list that onCreateView just loaded, so places must be set before
        // this call.
        PlaceAdapter adapter = new PlaceAdapter(getContext(), places);
        recyclerView.setAdapter(adapter);
    }
}
