/*
 * Builds the About screen's rows in display order. The row from AboutItems.aboutItem comes first,
 * then AboutItems appends its feedback rows into the same list, so the tests find them at
 * positions 0 and 1.
 */
package org.lorsalia.app.chants;

import java.util.ArrayList;
import java.util.List;

import org.lorsalia.app.chants.items.AboutItems;
import org.lorsalia.app.chants.items.Item;

/**
 * The app's name and version, then the feedback row.
 */
public class AboutAppActivity extends ItemListActivity {

    @Override
    protected List<Item> loadItems() {
        List<Item> items = new ArrayList<>();
        items.add(AboutItems.aboutItem(this));
        AboutItems.addFeedbackItems(items, this);
        return items;
    }
}
