/*
 * Holds a Cast MediaInfo behind an Object getter, which CastManager.loadMedia casts back.
 */
package it.ixnenex;

import com.google.android.gms.cast.MediaInfo;

public class MediaInfoHolder {
    MediaInfoHolder(MediaInfo info){
        this.info = info;
    }
    private MediaInfo info;
    public Object getMediaInfo(){
        return info;
    }
}
