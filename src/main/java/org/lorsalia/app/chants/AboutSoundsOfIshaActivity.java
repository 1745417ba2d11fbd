/*
 * Builds the screen's rows: the text resource is wrapped as the first row, then comes the accounts
 * row from AboutItems when that helper returns one.
 */
package org.lorsalia.app.chants;

import java.util.ArrayList;
import java.util.List;

import org.lorsalia.app.chants.items.AboutItems;
import org.lorsalia.app.chants.items.Item;
import org.lorsalia.app.chants.items.LayoutListItem;
import org.lorsalia.app.chants.items.TextItem;

/**
 * A short text about the sounds, then the row of their accounts.
 */
public class AboutSoundsOfIshaActivity extends ItemListActivity {

    @Override
    protected List<Item> loadItems() {
        List<Item> items = new ArrayList<>();
        items.add(new TextItem(R.string.about_sounds_of_isha_text, getLayoutInflater()));
        LayoutListItem accounts = AboutItems.soundsOfIshaItem(this);
        // A null accounts row is left out rather than added, so the list never holds a null item
        // and can end up with one row.
        if (accounts != null) {
            items.add(accounts);
        }
        return items;
    }
}
