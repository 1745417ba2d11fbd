/*
 * Models an album as a folder name, plus a title and image looked up through the album resource's
 * entry name, plus an insertion-ordered set of chants built from the resource ids listed in the
 * album's typed array. fromResources creates the album first so that each Chant it builds can
 * point back to it. Equality and hashing use the folder name alone, so sets of albums treat two
 * with the same folder name as one.
 */
package org.lorsalia.app.chants;

import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.LinkedHashSet;

import org.lorsalia.app.chants.util.IntentUtils;

public class Album {
    public final String folderName;
    public final CharSequence title;
    public final int imageRes;
    /**
     * Insertion order follows the typed array; a chant equal to one already present is not added
     * again, so the first one stays.
     */
    public final LinkedHashSet<Chant> chants = new LinkedHashSet<>();

    private Album(String folderName, CharSequence title, int imageRes) {
        this.folderName = folderName;
        this.title = title;
        this.imageRes = imageRes;
    }

    static Album fromResources(int albumResId, Resources res) {
        String entryName = res.getResourceEntryName(albumResId);
        String packageName = res.getResourcePackageName(albumResId);
        CharSequence entryTitle = IntentUtils.getStringOrPlaceholder(entryName, packageName, res);
        int drawableId = IntentUtils.getDrawableId(entryName, packageName, res);
        Album result = new Album(entryName, entryTitle, drawableId);

        TypedArray chantIds = res.obtainTypedArray(albumResId);
        for (int i = 0; i < chantIds.length(); i++) {
            int chantResId = chantIds.getResourceId(i, 0);
            Chant chant = new Chant(result, chantResId, res);
            result.addChant(chant);
        }
        chantIds.recycle();
        return result;
    }

    @Override
    public int hashCode() {
        return folderName.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof Album)) {
            return false;
        }

        Album other = (Album) o;
        return folderName.equals(other.folderName);
    }

    void addChant(Chant chant) {
        chants.add(chant);
    }

    public Chant findChant(String chantFilename) {
        if (chantFilename == null) {
            return null;
        }
        for (Chant chant : chants) {
            if (chant.entryName.equals(chantFilename)) {
                return chant;
            }
        }

        return null;
    }
}
