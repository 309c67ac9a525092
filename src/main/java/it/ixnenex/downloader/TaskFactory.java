package it.ixnenex.downloader;

import java.util.List;

import okhttp3.OkHttpClient;

import it.ixnenex.downloader.m3u8parser.ParserState;

/**
 * Creates tasks to download playlist requests.
 */
public interface TaskFactory {
    /**
     * Creates a task to download playlist requests.
     *
     * @param client              OkHttpClient to use to create connections.
     * @param plan                download plan.
     * @param playlistTaskListener playlist task listener.
     * @return download task.
     */
    Cancelable createTask(OkHttpClient client, DownloadPlan plan, PlaylistTaskListener playlistTaskListener);
    /**
     * Listens for events when downloading a playlist.
     */
    interface PlaylistTaskListener {
        /**
         * Called when a playlist task is started.
         *
         * @param task task.
         */
        void onStarted(Cancelable task);

        /**
         * Called when a playlist is parsed.
         *
         * @param task     task.
         * @param duration media playlist total duration
         * @param parserState new parser state
         */
        void onPlaylistParsed(Cancelable task,int duration,List<ParserState> parserState);

        /**
         * Called when a playlist task has been completed.
         *
         * @param task task.
         */
        void onCompleted(Cancelable task);

        /**
         * Called when a playlist task could not be completed due to an error.
         *
         * @param task task.
         * @param e    error cause.
         */
        void onError(Cancelable task, Exception e);
    }
}
