package com.pelvitia.controls;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvitia.controls.fragment.FragmentSoundConfig;
import com.pelvitia.model.Sound;
import com.pelvitia.zleep.ActivityPlaceDetail;
import com.pelvitia.zleep.R;

import java.io.File;
import java.util.List;

/**
 * Rows of a place's sounds: a preview button with the sound's name, and the sound's settings
 * fragment below it.
 */
public class SoundAdapter extends RecyclerView.Adapter<SoundAdapter.ViewHolder> {
    private Activity activity;
    private List<Sound> sounds;
    private int colorTheme;

    public SoundAdapter(Activity activity, List<Sound> sounds, int colorTheme) {
        this.activity = activity;
        this.sounds = sounds;
        this.colorTheme = colorTheme;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_sound, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so the click listener can use the bound sound.
        final Sound sound = sounds.get(position);
        holder.preview.setText(sound.name);
        // colorTheme is an ARGB colour, not a resource id.
        holder.preview.setBackgroundColor(colorTheme);
        // The adapter's activity must be an ActivityPlaceDetail, or the casts in this listener
        // throw.
        holder.preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button button = (Button) view;
                // The pause icon set below stays until the preview is released, which puts the
                // play icon back; so the icon tells whether this sound is the one playing.
                if (button.getCompoundDrawables()[0] == button.getTag()) {
                    ((ActivityPlaceDetail) activity).testSound(null, button);
                } else {
                    ((ActivityPlaceDetail) activity).testSound(Uri.fromFile(new File(sound.path)), button);
                    button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pause, 0, 0, 0);
                    // The shown drawable is stored as the tag, so the next click can compare the
                    // two by identity.
                    button.setTag(button.getCompoundDrawables()[0]);
                }
            }
        });
        // On every bind, the row's container gets a new settings fragment in place of the one for
        // its previous sound. This is the platform fragment manager, so FragmentSoundConfig must
        // be a platform Fragment.
        activity.getFragmentManager().beginTransaction()
                .replace(holder.config.getId(), FragmentSoundConfig.newInstance(sound, position))
                .commit();
    }

    @Override
    public int getItemCount() {
        return sounds.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private Button preview;
        private View config;

        ViewHolder(View view) {
            super(view);
            preview = view.findViewById(R.id.bt_preview);
            config = view.findViewById(R.id.container);
            // Each row needs its own container id for its settings fragment.
            config.setId(View.generateViewId());
        }
    }
}
