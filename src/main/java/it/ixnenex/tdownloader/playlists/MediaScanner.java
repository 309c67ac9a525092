/*
 * Lists the device's video and audio files from MediaStore as a cold Observable of
 * PlaylistTrackItem. Nothing runs until subscription. Then, on the subscribing thread, four
 * queries run in a fixed order (external video, internal video, external audio, internal audio),
 * each sorted by title. Every row is turned into a MediaFileInfo, wrapped in a track with source
 * type 3 and emitted. After the last query the stream completes; any exception along the way ends
 * it with onError, and tracks already emitted stay delivered.
 */
package it.ixnenex.tdownloader.playlists;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.download2.FileExtensionUtils;

public class MediaScanner {

    /**
     * Read when the scanner is constructed, so the application instance must already exist. It is
     * declared before resolver because field initializers run in order and resolver needs it.
     */
    private Context context = TDownloadedApplication.getInstance().getApplicationContext();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Reads the cursor's current row; the caller has already moved the cursor and closes it.
     * Columns are looked up by name for every row.
     */
    private void emitVideoRow(ObservableEmitter<PlaylistTrackItem> em, Cursor videoCursor) {

        PlaylistTrackItem playlistTrack = new PlaylistTrackItem();
        playlistTrack.setSourceType(3);
        MediaFileInfo playlistItem = new MediaFileInfo();

        playlistItem.setTitle(videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.TITLE)));
        playlistItem.setArtist(videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.ARTIST)));
        playlistItem.setAlbum(videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.ALBUM)));
        playlistItem.setDateModified(videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)));
        playlistItem.setDuration(videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
        // The row's numeric id forms the content Uri: an id of 42 gives EXTERNAL_CONTENT_URI
        // followed by /42.
        int currentId = videoCursor.getColumnIndex(MediaStore.Video.Media._ID);
        Uri contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,videoCursor.getInt(currentId));
        playlistItem.setUri(contentUri);
        playlistItem.setUrl(contentUri.toString());
        playlistItem.setMimeType(videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE)));
        playlistItem.setSize(videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
        // getColumnIndexOrThrow makes a missing DATA column throw IllegalArgumentException, which
        // scanMedia turns into onError.
        String path = FileExtensionUtils.parsePath(videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
        playlistItem.setPath(path);

        // The title doubles as the track id, so two files with the same title get the same id.
        playlistTrack.setId(playlistItem.getTitle());
        playlistTrack.setSource(playlistItem);
        em.onNext(playlistTrack);

    }

    /**
     * Same mapping as emitVideoRow, but from the Audio columns and the audio external content Uri.
     */
    private void emitAudioRow(ObservableEmitter<PlaylistTrackItem> em, Cursor audioCursor) {

        PlaylistTrackItem playlistTrack = new PlaylistTrackItem();
        playlistTrack.setSourceType(3);
        MediaFileInfo playlistItem = new MediaFileInfo();

        playlistItem.setTitle(audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
        playlistItem.setArtist(audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
        playlistItem.setAlbum(audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
        playlistItem.setDateModified(audioCursor.getLong(audioCursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED)));
        playlistItem.setDuration(audioCursor.getLong(audioCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
        int currentId = audioCursor.getColumnIndex(MediaStore.Audio.Media._ID);
        Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,audioCursor.getInt(currentId));
        playlistItem.setUrl(contentUri.toString());
        playlistItem.setMimeType(audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)));
        playlistItem.setSize(audioCursor.getLong(audioCursor.getColumnIndex(MediaStore.Audio.Media.SIZE)));
        String path = FileExtensionUtils.parsePath(audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
        playlistItem.setPath(path);

        playlistTrack.setId(playlistItem.getTitle());
        playlistTrack.setSource(playlistItem);
        em.onNext(playlistTrack);

    }

    public Observable<PlaylistTrackItem> scanMedia() {

        // Observable.create makes each subscription run all the queries again from the start.
        return Observable.create(em -> {

            try {

                // Video external ---------------------------------------------------------------------------------------------------------------------------------

                Cursor videoCursor = resolver.query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        null, // All columns
                        null,  // Non-constrained
                        null,  // No where args
                        MediaStore.Video.Media.TITLE); // Ordering

                // Rows arrive in title order because of the query's sort argument; on an empty
                // result moveToNext returns false at once and nothing is emitted.
                while (videoCursor.moveToNext()) {

                   emitVideoRow(em, videoCursor);

                }

                // Closed before the next query reuses the variable.
                videoCursor.close();

                // Video internal --------------------------------------------------------------------------------------------------------------------------------

                videoCursor = resolver.query(
                        MediaStore.Video.Media.INTERNAL_CONTENT_URI,
                        null, // All columns
                        null,  // Non-constrained
                        null,  // No where args
                        MediaStore.Video.Media.TITLE); // Ordering

                while (videoCursor.moveToNext()) {

                    emitVideoRow(em, videoCursor);

                }

                videoCursor.close();

                // Audio external ---------------------------------------------------------------------------------------------------------------------------------

                Cursor audioCursor = resolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null, // All columns
                        null,  // Non-constrained
                        null,  // No where args
                        MediaStore.Audio.Media.TITLE); // Ordering

                while (audioCursor.moveToNext()) {

                    emitAudioRow(em, audioCursor);

                }

                audioCursor.close();

                // Audio internal --------------------------------------------------------------------------------------------------------------------------------

                audioCursor = resolver.query(
                        MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                        null, // All columns
                        null,  // Non-constrained
                        null,  // No where args
                        MediaStore.Audio.Media.TITLE); // Ordering

                while (audioCursor.moveToNext()) {

                    emitAudioRow(em, audioCursor);

                }

                audioCursor.close();

                // Called only after all four cursors were read and closed.
                em.onComplete();

            } catch (Exception ex) {

                // A failure from any query, cursor read or row mapping ends the stream here, after
                // whatever tracks were already emitted.
                em.onError(ex);

            }

        });

    }

}
