/*
 * Abstract activity that shows the Item list a subclass returns from loadItems in a ListView,
 * building each row from the Item itself. onCreate sets the layout, the action bar elevation and a
 * click listener, then loads the items and attaches the adapter. The adapter must come after
 * loading since every adapter method reads the items field. A click on a clickable row runs the
 * item's action, and any exception it throws is logged rather than crashing the activity.
 */
package org.lorsalia.app.chants;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import org.lorsalia.app.chants.items.Item;
import org.lorsalia.app.chants.util.DiagnosticLog;

abstract class ItemListActivity extends AppCompatActivity {

    private static final String TAG = "a";
    private LayoutInflater inflater;
    private List<Item> items;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.listview_activity);
        ActionBar ab = getSupportActionBar();
        float standardElevation = getResources().getDimension(R.dimen.standard_elevation);
        // A negative dimension leaves the action bar's default elevation in place.
        if (standardElevation >= 0) {
            ab.setElevation(standardElevation);
        }
        inflater = LayoutInflater.from(this);
        ListView list = findViewById(android.R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
                final Item item = items.get(position);
                if (!item.isClickable()) {
                    return;
                }
                try {
                    item.performAction(view);
                } catch (Exception e) {
                    DiagnosticLog.logError("aboutStartActivityError",
                            e, ItemListActivity.this);
                }
            }
        });

        list.setCacheColorHint(Color.TRANSPARENT);

        items = loadItems();
        list.setAdapter(new ItemAdapter());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected abstract List<Item> loadItems();

    private class ItemAdapter extends ContextAdapter {
        public ItemAdapter() {
            super(ItemListActivity.this);
            inflater = LayoutInflater.from(ItemListActivity.this);
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            Item item = items.get(position);
            return item.isClickable();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public Item getItemAt(int i) {
            return items.get(i);
        }

        /**
         * Ids are positions, which stay stable because items is only assigned once, in onCreate.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Each position is its own view type, so a recycled view handed to getView only ever comes
         * from the same row, and an Item can reuse it without checking its kind.
         */
        @Override
        public int getViewTypeCount() {
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(int position, View recycledView, ViewGroup parent) {
            Item item = items.get(position);
            return item.createView(recycledView, parent);
        }
    }
}
