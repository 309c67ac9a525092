/*
 * Writes a MediaPlaylist to a fresh {playlistName}.m3u8 file in the given directory, replacing
 * each segment URI with its index plus an extension, such as 0.ts. The whole text is built in
 * memory and written at once; any failure is printed and the method returns false.
 */
package it.ixnenex.downloader.m3u8parser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class PlaylistWriter {

    private static void appendLine(StringBuilder sb, String line) {
        sb.append(line).append(System.getProperty("line.separator"));
    }

    /**
     * Write a mediaplaylist file
     * @param directory
     *      Output directory
     * @param name
     *      Not used
     * @param playlist
     *      The {@link MediaPlaylist}
     * @param playlistName
     *      File name (e.g: {playlistname}.m3u8 )
     * @param segmentsExtension
     *      The segments file extension
     * @return  {@code true} if succeeded, other wise {@code false}
     */
    public static boolean writeMediaPlaylist(File directory, String name, MediaPlaylist playlist, String playlistName, String segmentsExtension) {
        boolean success = false;
        try {


            File outFile = new File(directory, playlistName.concat(".m3u8"));
            if(!outFile.exists()){
                try {
                    success = outFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            } else {
                // Deletes an existing file and creates it again so that no old content remains. If
                // the delete fails, createNewFile returns false and the method stops.
                outFile.delete();
                try {
                    success = outFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }

            if(!success)
                return success;

            FileOutputStream fOut = new FileOutputStream(outFile);
            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(fOut);

            StringBuilder sb = new StringBuilder();

            appendLine(sb, "#EXTM3U");

            // The target duration is stored in microseconds and written as whole seconds,
            // truncated: 10500000 becomes 10.
            if(playlist.targetDurationUs > 0)
                appendLine(sb, "#EXT-X-TARGETDURATION" + ":" + playlist.targetDurationUs / 1000000);

            // Only types 1 and 2 are written, as VOD and EVENT; any other positive value writes no
            // tag.
            if(playlist.playlistType > 0) {
                if(playlist.playlistType == 1)
                    appendLine(sb, "#EXT-X-PLAYLIST-TYPE" + ":" + "VOD");
                else if(playlist.playlistType == 2)
                    appendLine(sb, "#EXT-X-PLAYLIST-TYPE" + ":" + "EVENT");
            }

            if(playlist.version > 0)
                appendLine(sb, "#EXT-X-VERSION" + ":" + playlist.version);

            // The media sequence is always written, even when it is zero.
            appendLine(sb, "#EXT-X-MEDIA-SEQUENCE" + ":" + playlist.mediaSequence);

            for (int i = 0; i < playlist.entries.size(); i++) {
                MediaPlaylist.PlaylistEntry mSegment = playlist.entries.get(i);
                double duration = (double) mSegment.durationUs;
                // Converts microseconds to seconds, so 4004000 becomes 4.004. String.format uses
                // the default locale, and the replace turns a decimal comma into a dot.
                duration = duration * 1.0 / 1000000 * 1.0;
                appendLine(sb, "#EXTINF" + ":" + String.format("%.03f", new Object[]{(float)duration}).replace(",", ".") + ",");

                // Entries with a length of 0 or less get no tag. The first entry gets offset 0,
                // the last gets no offset, and middle entries keep their own offset; a
                // single-entry playlist takes the first-entry form.
                if(mSegment.byterangeLength > 0) {
                    if(i == 0)
                        appendLine(sb, "#EXT-X-BYTERANGE" + ":" + mSegment.byterangeLength + "@0");
                    else if(i == playlist.entries.size() - 1)
                        appendLine(sb, "#EXT-X-BYTERANGE" + ":" + mSegment.byterangeLength);
                    else
                        appendLine(sb, "#EXT-X-BYTERANGE" + ":" + mSegment.byterangeLength + "@" + mSegment.byterangeOffset);
                }

                String segExt;
                if(segmentsExtension != null && !segmentsExtension.isEmpty())
                    segExt = segmentsExtension;
                else
                    segExt = ".ts";

                // The original entry URLs are dropped; each line is the index plus the extension,
                // for example 0.ts, then 1.ts.
                appendLine(sb, String.valueOf(i) + segExt);
            }

            appendLine(sb, "#EXT-X-ENDLIST");
            // The text is written with the platform default charset.
            myOutWriter.write(sb.toString());
            myOutWriter.flush();
            myOutWriter.close();
            fOut.close();

            return success;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
