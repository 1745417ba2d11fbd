/*
 * Base list adapter that keeps a Context for subclasses and lets an observer be unregistered even
 * when BaseAdapter's observable rejects it, for example one never registered or already removed.
 */
package org.lorsalia.app.chants;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.BaseAdapter;

public abstract class ContextAdapter extends BaseAdapter {
    protected final Context context;

    public ContextAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // unregistering may throw; ignore it
        try {
            super.unregisterDataSetObserver(observer);
        } catch (RuntimeException e) {
            // swallow
        }
    }
}
