/*
 * Describes one chant of an album: its entry name and title come from its resource, and its
 * duration from the first element of its typed array. Its asset path and URI are built from the
 * owning album's folder name plus the entry name.
 */
package org.lorsalia.app.chants;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;

import org.lorsalia.app.chants.util.IntentUtils;

public class Chant {
    public final String entryName;
    public final CharSequence title;
    public final int duration;
    public final Album album;

    public Chant(Album album, int chantResId, Resources res) {
        this.album = album;
        this.entryName = res.getResourceEntryName(chantResId);

        String packageName = res.getResourcePackageName(chantResId);
        title = IntentUtils.getStringOrPlaceholder(entryName, packageName, res);
        // the first element holds the duration
        TypedArray info = res.obtainTypedArray(chantResId);
        duration = info.getInt(0, 0);
        info.recycle();
    }

    public int getImageRes() {
        return album.imageRes;
    }

    /**
     * Example: folder "calm" and entry "dawn" give "albums/calm/dawn.mp3", or
     * "albums/calm/dawn_preview.mp3" with preview set.
     */
    public String getAudioPath(boolean preview) {
        String audioPath = "albums/" + album.folderName + "/" + entryName;
        if (preview) {
            audioPath += "_preview";
        }
        audioPath += ".mp3";
        return audioPath;
    }

    public Uri getUri() {
        return IntentUtils.buildChantUri(album.folderName, entryName);
    }

    /**
     * Hashes the entry name only, which stays consistent with equals since equal chants share an
     * entry name; chants with the same name in different albums collide but stay unequal.
     */
    @Override
    public int hashCode() {
        return entryName.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Chant)) {
            return false;
        }
        Chant other = (Chant) o;
        if (!entryName.equals(other.entryName)) {
            return false;
        }
        if (!album.equals(other.album)) {
            return false;
        }
        return true;
    }
}
