/*
 * Shows the lines of an editable query in a RecyclerView, one row per SongData entry, each with
 * four text fields and a delete button. The constructor loads optional custom colours from shared
 * preferences. onBindViewHolder copies each entry into the row's fields and hides the and/or field
 * on the first line. The delete button only passes the row's index to QueryEditListener, leaving
 * removal and any refresh to the listener.
 */
package com.weldelix.freenewplaylistmanager.criteria;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.SongData;

import java.util.List;

public class QueryEditAdapter extends RecyclerView.Adapter<QueryEditAdapter.QueryEditViewHolder> {
    private Context context;
    private final QueryEditListener listener;
    private final List<SongData> rows;
    private SelectionPreferenceActivity selectionActivity = new SelectionPreferenceActivity();
    private boolean customColors;
    private SharedPreferences prefs;
    /**
     * Filled only when customColors is true, and read only inside the customColors branch of
     * onBindViewHolder.
     */
    int backgroundColor;
    int textColorLarge;
    int textColorMedium;
    int textColorSmall;

    public QueryEditAdapter(Context context, List<SongData> rows, QueryEditListener listener) {
        this.rows = rows;
        this.context = context;
        this.listener = listener;
        this.prefs = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
        customColors = prefs.getBoolean(this.context.getString(R.string.background_new_selected), false);
        if(customColors) {
            // Colours are stored as decimal strings; a non-integer value throws
            // NumberFormatException from this constructor.
            backgroundColor = Integer.parseInt(prefs.getString(this.context.getString(R.string.new_background_selected), this.context.getString(R.string.background_colour_default)));
            textColorLarge = Integer.parseInt(prefs.getString(this.context.getString(R.string.TextViewLarge), this.context.getString(R.string.text_colour_default)));
            textColorMedium = Integer.parseInt(prefs.getString(this.context.getString(R.string.TextViewMedium), this.context.getString(R.string.text_colour_default)));
            textColorSmall = Integer.parseInt(prefs.getString(this.context.getString(R.string.TextViewSmall), this.context.getString(R.string.text_colour_default)));
        }
    }

    @Override
    public void onBindViewHolder(QueryEditViewHolder holder, int position) {
        // The delete handler below captures this value, so it reports the position the row had
        // when it was last bound.
        final int index = holder.getAdapterPosition();
        // Only the first line hides its and/or field. INVISIBLE rather than GONE keeps the space
        // the field takes, so every row keeps the same layout.
        if(index == 0) holder.andOrLayout.setVisibility(View.INVISIBLE);
        else holder.andOrLayout.setVisibility(View.VISIBLE);
        SongData row = rows.get(index);
        // SongData fields carry the query parts: album fills the and/or field, year the argument,
        // artist the operator and title the tag.
        holder.landorInput.setText(row.getAlbum());
        holder.argumentInput.setText(row.getYear());
        holder.operatorInput.setText(row.getArtist());
        holder.tagInput.setText(row.getTitle());
        if(customColors) {
            try {
                holder.landorInput.setTextColor(textColorMedium);
                holder.argumentInput.setTextColor(textColorSmall);
                holder.operatorInput.setTextColor(textColorMedium);
                holder.tagInput.setTextColor(textColorSmall);
                holder.itemView.setBackgroundColor(backgroundColor);
                if (holder.cardLayout != null) holder.cardLayout.setBackgroundColor(backgroundColor);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeleteClick(index);
            }
        });
    }

    @Override
    public QueryEditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.queryedit_row, parent, false);
        return new QueryEditViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if(rows != null)
            return rows.size();
        else
                return 0;
    }

    /**
     * onDeleteClick receives the bound index; the adapter does not remove the row itself.
     */
    public interface QueryEditListener {
        void onDeleteClick(int position);
    }

    /**
     * findViewById returns null when the inflated layout lacks an id, which is why binding checks
     * cardLayout for null.
     */
    public class QueryEditViewHolder extends RecyclerView.ViewHolder {
        public final EditText operatorInput;
        public final EditText landorInput;
        public final EditText tagInput;
        public final EditText argumentInput;
        public LinearLayout andOrLayout;
        public final ImageButton deleteButton;
        public final RelativeLayout cardLayout;
        public QueryEditViewHolder(View view) {
            super(view);
            argumentInput = view.findViewById(R.id.selectionarg);
            tagInput = view.findViewById(R.id.tag);
            operatorInput = view.findViewById(R.id.operator);
            landorInput = view.findViewById(R.id.landor_line);
            deleteButton = view.findViewById(R.id.deleteline);
            andOrLayout = view.findViewById(R.id.andorview);
            cardLayout = view.findViewById(R.id.card_details);
        }
    }
}
