/*
 * Binds a list of Place objects to RecyclerView rows inflated from item_place, each showing the
 * place's image, decoded from a file path, and its title. Tapping a row starts ActivityPlaceDetail
 * with the whole Place as the "place" extra. The adapter keeps the caller's list rather than a
 * copy and reads it on every call, so count and content always come from that list.
 */
package com.pelvitia.controls;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvitia.model.Place;
import com.pelvitia.zleep.ActivityPlaceDetail;
import com.pelvitia.zleep.R;

import java.util.List;

/**
 * Grid items of places: the image and the title; a tap opens the place's screen.
 */
public class PlaceAdapter extends RecyclerView.Adapter<PlaceAdapter.ViewHolder> {
    private Context context;
    private List<Place> places;

    public PlaceAdapter(Context context, List<Place> places) {
        this.context = context;
        this.places = places;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_place, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so the click listener below captures this row's place; the listener is set again
        // on every bind, so a recycled row opens the place it now shows.
        final Place place = places.get(position);
        // The file is decoded on the UI thread at each bind; a path that can't be decoded gives a
        // null bitmap, which leaves the image empty.
        holder.image.setImageBitmap(BitmapFactory.decodeFile(place.image));
        holder.title.setText(place.title);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ActivityPlaceDetail.class);
                intent.putExtra("place", place);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView title;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.iv_image);
            title = view.findViewById(R.id.tv_title);
        }
    }
}
