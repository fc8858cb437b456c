/*
 * Binds a list of playlist names to rows that show the name, a track count and an optional
 * checkbox, and keeps one Boolean check state per position in checkedStates. resetChecks must size
 * checkedStates to the item count before checks can be read or changed, since every lookup indexes
 * it directly. Row taps flip the stored state and call onPlaylistClick. Checkbox changes write the
 * state and call onCheckChanged, so the owner can read getCheckedCount or isChecked to react.
 */
package com.weldelix.freenewplaylistmanager.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.TimeUtils;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;

import java.util.ArrayList;
import java.util.List;

// Adapter class for Playlist files in Playlist dialog. It can return elements of the
// underlying List.
public class PlaylistAdapter2 extends RecyclerView.Adapter<PlaylistAdapter2.PlaylistViewHolder> {

    private final PlaylistClickListener listener;
    /**
     * Read in the view holder constructor, so it only affects rows whose holders are created after
     * it is set.
     */
    public boolean showCheckboxes;
    private Context context;
    /**
     * Parallel to playlists by position; empty until resetChecks fills it, and any index past its
     * size throws on get or set.
     */
    private ArrayList<Boolean> checkedStates = new ArrayList<>();
    // list holding the data
    private List<String> playlists = null;
    private final TimeUtils storageHelper = new TimeUtils();
    /**
     * Used on every bind to count the entries of the row's playlist.
     */
    private final PlaylistManager playlistHelper = new PlaylistManager();

    // constructor compels you to register context and listener
    public PlaylistAdapter2(Context c, List<String> playlistList, PlaylistClickListener listener) {
        this.listener = listener;
        context = c;
        playlists = playlistList;
    }

    public interface PlaylistClickListener {
        void onPlaylistClick(int pos);
        void onCheckChanged(int position);
    }

    public String getPlaylist(int position){
        if (playlists != null) {
            // A position outside the list throws IndexOutOfBoundsException; a missing list gives
            // null.
            return playlists.get(position);
        } else return null;
    }

    // How many checked items ?
    public int getCheckedCount() {
        // Counts true entries, e.g. [true, false, true] gives 2.
        int checks = 0;
        for (int i = 0; i < checkedStates.size(); i++){
            if (checkedStates.get(i)){checks++;};
        }
        return checks;
    }

    // initially set all checks to false state
    public void resetChecks(int len){
        checkedStates.clear();
        for (int i=0; i < len; i++){
            // For example, len 3 gives [false, false, false]; notifyDataSetChanged then rebinds
            // rows so their checkboxes show unchecked.
            checkedStates.add(i,false);
        }
        notifyDataSetChanged();
    }

    // Checked at...
    public boolean isChecked(int position){
        // Expects position to be below the size filled by resetChecks.
        return !(checkedStates == null) && checkedStates.get(position);

    }


    // method called when view is bound to recycler view holder
    // it updates the contents of the view held by recycler view
    @Override
    public void onBindViewHolder(final PlaylistViewHolder holder, final int position) {

        // Keeps this holder out of the recycle pool, so a bound row is not reused for another
        // position.
        holder.setIsRecyclable(false);
        final int adapterPosition = holder.getAdapterPosition();
        // The tag must be set before setChecked below, because that call can fire the holder's
        // change listener, which reads the position from this tag.
        holder.checkBox.setTag(Integer.valueOf(adapterPosition));
        holder.nameView.setText(playlists.get(position));
        // The track count is recomputed on every bind.
        int tracks = playlistHelper.countM3uEntries(context, playlists.get(position));
        holder.tracksView.setText(tracks + " " + context.getString(R.string.Tracks));
        try {
            // If checkedStates is shorter than the list, this lookup throws; the exception is
            // printed and the checkbox keeps its current state.
            if (checkedStates.get(adapterPosition)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row tap flips the stored state directly, without touching the checkbox view,
                // then reports the position.
                toggleChecked(adapterPosition);
                listener.onPlaylistClick(adapterPosition);
            }
        });
    }

    // Inner class to initialise the views of rows
    class PlaylistViewHolder extends RecyclerView.ViewHolder  {
        public final TextView nameView;
        public final TextView tracksView;
        public final TextView durationView;
        /**
         * Final fields for the row's views.
         */
        public final CheckBox checkBox;

        public PlaylistViewHolder(View iv) {
            super(iv);
            nameView = (TextView) iv.findViewById (R.id.playlist);
            tracksView = (TextView) iv.findViewById (R.id.tracks);
            durationView = (TextView) iv.findViewById (R.id.duration);
            checkBox = (CheckBox) iv.findViewById(R.id.checkBox1);
            // Visibility is fixed when the holder is created, from the adapter's showCheckboxes at
            // that moment.
            if (showCheckboxes) {
                checkBox.setVisibility(View.VISIBLE);
            } else {
                checkBox.setVisibility(View.GONE);
            }
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position comes from the tag set in onBindViewHolder, not from the
                    // holder, so the tag must be set before any check change.
                    int adapterPosition = (int) buttonView.getTag();
                    if (isChecked) {
                        // Both branches store the new state and then notify the listener, so
                        // getCheckedCount already reflects the change when onCheckChanged runs.
                        checkedStates.set(adapterPosition, true);
                        listener.onCheckChanged(adapterPosition);
                    } else {
                        checkedStates.set(adapterPosition, false);
                        listener.onCheckChanged(adapterPosition);
                    }
                }
            });
        }
    }

    // Method called when recyclerview needs a new viewholder to represent an item
    @Override
    public PlaylistAdapter2.PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Each row uses the checkbox row layout, whether or not the checkbox is shown.
        View v = inflater.inflate(R.layout.playlists_listview_row_checkbox, parent, false);
        PlaylistAdapter2.PlaylistViewHolder holder = new PlaylistAdapter2.PlaylistViewHolder(v);
        return holder;
    }

    // toggle check state
    public void toggleChecked(int adapterPosition){
        // Flips one position, e.g. false becomes true; the position must be within checkedStates.
        if (checkedStates != null){
            if (!checkedStates.get(adapterPosition)){
                checkedStates.set(adapterPosition, true);
            } else {
                checkedStates.set(adapterPosition,false);
            }
        }
    }

    public void R(boolean showCheckboxes) {
        // Takes effect only for holders created afterwards, so it must be called before the
        // adapter is attached to a RecyclerView.
        this.showCheckboxes = showCheckboxes;
    }

    @Override
    public int getItemCount() {
        if (playlists != null){
            // A missing list counts as zero rows.
            return playlists.size();
        };
        return 0;
    }
}
