/*
 * Shows the app's launcher grid. A RecyclerView lists one text cell for each title in TITLES. Each
 * cell's holder sends its click position to openEntry. Positions below SCREENS.length start the
 * matching player activity, and any later position runs the Googleplay entry.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: a grid with one cell for each player screen and one for the Google Play entry.
 */
public class DashboardActivity extends Activity {
    /**
     * Positions 0 to 4 of the grid map to these classes in this order, so adding a screen means
     * adding its title to TITLES at the same index, before the Google Play entry.
     */
    private static final Class<?>[] SCREENS = {
            Audioplayer_1602902993_d1e2a5fafd.class,
            Audioplayer_1602902996_56c6b3f9fd.class,
            Audioplayer_1602902998_01f198754f.class,
            Audioplayer_1602903000_a887e11c85.class,
            Audioplayer_1602903000_b78a50d052.class,
    };

    // The screens' names in the order of SCREENS, then the Google Play entry's.
    private static final int[] TITLES = {
            R.string.Audioplayer_1602902993_d1e2a5fafd_title,
            R.string.Audioplayer_1602902996_56c6b3f9fd_title,
            R.string.Audioplayer_1602902998_01f198754f_title,
            R.string.Audioplayer_1602903000_a887e11c85_title,
            R.string.Audioplayer_1602903000_b78a50d052_title,
            R.string.Googleplay_1603295349_4a35390997_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        RecyclerView list = findViewById(R.id.dashboard_list);
        // The grid is set up with a ColumnGridLayoutManager created with the argument 2.
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(new EntryAdapter());
    }

    /**
     * For example, position 3 starts Audioplayer_1602903000_a887e11c85, and position 5, past the
     * five screens, builds a Googleplay_1603295349_4a35390997 and calls runIntent on it.
     */
    void openEntry(int position) {
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new Googleplay_1603295349_4a35390997().runIntent(this);
        }
    }

    private class EntryAdapter extends RecyclerView.Adapter<EntryHolder> {
        @Override
        public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the inflated cell itself.
            return new EntryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_item, parent, false));
        }

        /**
         * The cast needs the root of dashboard_item to be a TextView.
         */
        @Override
        public void onBindViewHolder(EntryHolder holder, int position) {
            ((TextView) holder.itemView).setText(TITLES[position]);
        }

        @Override
        public int getItemCount() {
            // The count follows TITLES, one more than SCREENS, and the extra last cell is the
            // Google Play entry.
            return TITLES.length;
        }
    }

    private class EntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        EntryHolder(View itemView) {
            super(itemView);
            // The listener is set once, when the holder is created, so rebinding a recycled holder
            // adds no further listeners.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so a recycled holder opens whatever entry it
            // currently shows.
            openEntry(getAdapterPosition());
        }
    }
}
