/*
 * Reads the whole stream into trimmed, non-blank lines and checks the #EXTM3U header, then picks a
 * parser: any #EXT-X-STREAM-INF line makes the input a master playlist, otherwise it is read as a
 * media playlist. parseMaster ties each stream tag to the next URL line. parseMedia walks the
 * lines once, keeping key, duration, discontinuity and byte-range state that the tags set and that
 * each URL line consumes into a segment. All helpers are static and hold no state.
 */
package it.ixnenex.downloader.m3u8parser;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an HLS (#EXTM3U) playlist into a {@link MasterPlaylist} or a {@link MediaPlaylist}.
 */
public class PlaylistParser {

    /**
     * Matches KEY=value pairs whose keys are capitals, digits and hyphens; a quoted value is tried
     * first, so commas inside quotes stay in the value.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    public Playlist parse(Uri baseUri, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        List<String> lines = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        // Blank lines were already dropped and every line trimmed, so the header only has to open
        // the first non-blank line; an all-blank stream fails here.
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
            throw new UnrecognizedInputFormatException("Input does not start with the #EXTM3U header.", baseUri);
        }
        // A single #EXT-X-STREAM-INF anywhere, even after segment lines, sends all the lines to
        // parseMaster.
        for (String l : lines) {
            if (l.startsWith("#EXT-X-STREAM-INF")) {
                return parseMaster(baseUri.toString(), lines);
            }
        }
        return parseMedia(baseUri.toString(), lines);
    }

    /**
     * Scans the text after the first colon, or the whole line if there is no colon, since indexOf
     * gives -1. Example: BANDWIDTH=1280000,CODECS="a,b",RESOLUTION=640x360 gives BANDWIDTH
     * 1280000, CODECS a,b and RESOLUTION 640x360.
     */
    private static Map<String, String> attributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            // Every quote is removed from the value, and a repeated key keeps its last value.
            attributes.put(matcher.group(1), matcher.group(2).replace("\"", ""));
        }
        return attributes;
    }

    /**
     * Turns a missing attribute into a checked ParserException that names both the attribute and
     * the line.
     */
    private static String required(Map<String, String> attributes, String name, String line) throws ParserException {
        String value = attributes.get(name);
        if (value == null) {
            throw new ParserException("Couldn't match " + name + " in " + line);
        }
        return value;
    }

    /**
     * A null value gives the fallback; a non-integer value throws NumberFormatException rather
     * than ParserException.
     */
    private static int intOr(String value, int fallback) {
        return value == null ? fallback : Integer.parseInt(value);
    }

    /**
     * i starts at 1 to skip the header; attributes are computed for every line, URL lines
     * included, but only tag lines read them.
     */
    private static MasterPlaylist parseMaster(String baseUri, List<String> lines) throws ParserException {
        List<MasterPlaylist.Variant> variants = new ArrayList<>();
        List<MasterPlaylist.Variant> audios = new ArrayList<>();
        List<MasterPlaylist.Variant> subtitles = new ArrayList<>();
        for (int i = 1; i < lines.size(); i++) {
            String line = lines.get(i);
            Map<String, String> attributes = attributes(line);
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                // BANDWIDTH is required and must fit in an int; a larger value throws
                // NumberFormatException.
                int bitrate = Integer.parseInt(required(attributes, "BANDWIDTH", line));
                int width = Format2.NO_VALUE;
                int height = Format2.NO_VALUE;
                String resolution = attributes.get("RESOLUTION");
                if (resolution != null) {
                    // RESOLUTION has the form WIDTHxHEIGHT, so 1920x1080 gives width 1920 and
                    // height 1080; without it, both stay Format2.NO_VALUE.
                    String[] size = resolution.split("x");
                    width = Integer.parseInt(size[0]);
                    height = Integer.parseInt(size[1]);
                }
                String frameRate = attributes.get("FRAME-RATE");
                String url = null;
                while (url == null && ++i < lines.size()) {
                    url = lines.get(i).startsWith("#") ? null : lines.get(i);
                }
                // Reaching the end without a URL line fails the whole parse.
                if (url == null) {
                    throw new ParserException("No URL after " + line);
                }
                // The variant id is its position, so the first variant gets "0" and the second
                // "1".
                Format2 format = Format2.createVideoFormat(Integer.toString(variants.size()), null, null,
                        attributes.get("CODECS"), bitrate, width, height,
                        frameRate == null ? Format2.NO_VALUE : Float.parseFloat(frameRate), null, 0);
                variants.add(new MasterPlaylist.Variant(url, url, format, null, null, null));
            } else if (line.startsWith("#EXT-X-MEDIA")) {
                String type = required(attributes, "TYPE", line);
                // A missing GROUP-ID or NAME puts "null" into the id through string concatenation,
                // for example "null:English".
                String id = attributes.get("GROUP-ID") + ":" + attributes.get("NAME");
                String uri = attributes.get("URI");
                // Only AUDIO and SUBTITLES are kept; other TYPE values are skipped.
                if ("AUDIO".equals(type)) {
                    Format2 format = Format2.createAudioFormat(id, attributes.get("NAME"), attributes.get("LANGUAGE"),
                            null, Format2.NO_VALUE, intOr(attributes.get("CHANNELS"), Format2.NO_VALUE),
                            Format2.NO_VALUE, null, 0, null);
                    audios.add(new MasterPlaylist.Variant(id, uri, format, null, format, null));
                } else if ("SUBTITLES".equals(type)) {
                    // Subtitles always get the text/vtt MIME type here, whatever the playlist
                    // declares.
                    Format2 format = Format2.createTextFormat(id, attributes.get("NAME"), attributes.get("LANGUAGE"),
                            null, Format2.NO_VALUE, 0, "text/vtt");
                    subtitles.add(new MasterPlaylist.Variant(id, uri, format, null, null, new Format2[]{format}));
                }
            }
        }
        return new MasterPlaylist(baseUri, variants, audios, subtitles, null, null);
    }

    /**
     * Each non-# line emits a segment carrying a snapshot of the pending state. The key, IV and
     * byte-range offset persist until a tag changes them, while the duration and byte-range length
     * are reset after every segment.
     */
    private static MediaPlaylist parseMedia(String baseUri, List<String> lines) throws ParserException {
        int playlistType = 0;
        // Keeps this value unless an #EXT-X-START line appears; targetDurationUs likewise needs
        // #EXT-X-TARGETDURATION.
        long startOffsetUs = -9223372036854775807L;
        boolean hasDiscontinuitySequence = false;
        int discontinuitySequence = 0;
        int mediaSequence = 0;
        int version = 1;
        long targetDurationUs = -9223372036854775807L;
        boolean hasEndTag = false;
        boolean hasProgramDateTime = false;
        MediaPlaylist.PlaylistEntry initSegment = null;
        List<MediaPlaylist.PlaylistEntry> segments = new ArrayList<>();

        long durationUs = 0;
        int relativeDiscontinuitySequence = 0;
        long relativeStartTimeUs = 0;
        boolean encrypted = false;
        String keyUri = null;
        String iv = null;
        long byterangeOffset = 0;
        long byterangeLength = -1;
        for (String line : lines) {
            // For tags without a colon this is the whole line, and those branches do not read it.
            String value = line.substring(line.indexOf(':') + 1);
            if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                // Accepts whole seconds only: "10" becomes 10,000,000 µs, while "10.5" throws
                // NumberFormatException.
                targetDurationUs = Long.parseLong(value) * 1000000L;
            } else if (line.startsWith("#EXT-X-VERSION:")) {
                version = Integer.parseInt(value);
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                mediaSequence = Integer.parseInt(value);
            } else if (line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE:")) {
                hasDiscontinuitySequence = true;
                discontinuitySequence = Integer.parseInt(value);
            } else if (line.equals("#EXT-X-DISCONTINUITY")) {
                relativeDiscontinuitySequence++;
            } else if (line.startsWith("#EXT-X-PLAYLIST-TYPE:")) {
                playlistType = "VOD".equals(value) ? 1 : "EVENT".equals(value) ? 2 : 0;
            } else if (line.startsWith("#EXT-X-START:")) {
                String offset = required(attributes(line), "TIME-OFFSET", line);
                // Converts seconds to milliseconds and truncates: "1.5" gives 1500 ms before
                // TimeUtils.msToUs.
                startOffsetUs = TimeUtils.msToUs((long) (Double.parseDouble(offset) * 1000));
            } else if (line.startsWith("#EXT-X-PROGRAM-DATE-TIME:")) {
                hasProgramDateTime = true;
            } else if (line.startsWith("#EXT-X-KEY:")) {
                Map<String, String> attributes = attributes(line);
                // Only AES-128 counts as encrypted; any other METHOD clears the key URI and IV for
                // the segments that follow.
                encrypted = "AES-128".equals(required(attributes, "METHOD", line));
                keyUri = encrypted ? required(attributes, "URI", line) : null;
                iv = encrypted ? attributes.get("IV") : null;
            } else if (line.startsWith("#EXT-X-MAP:")) {
                // A later #EXT-X-MAP replaces an earlier one, so only one init segment is kept.
                initSegment = new MediaPlaylist.PlaylistEntry(required(attributes(line), "URI", line), 0, 0, 0,
                        false, null, null, 0, -1);
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                // The form is "length@offset", so "500@1000" sets length 500 and offset 1000,
                // while "500" alone keeps the running offset.
                String[] range = value.split("@");
                byterangeLength = Long.parseLong(range[0]);
                if (range.length > 1) {
                    byterangeOffset = Long.parseLong(range[1]);
                }
            } else if (line.startsWith("#EXTINF:")) {
                // Takes the part before the first comma as seconds: "4.5,title" gives 4,500,000
                // µs, truncated to whole microseconds.
                durationUs = (long) (Double.parseDouble(value.split(",")[0]) * 1000000);
            } else if (line.equals("#EXT-X-ENDLIST")) {
                hasEndTag = true;
            } else if (!line.startsWith("#")) {
                // Without an IV attribute the segment's media sequence number is the IV.
                String segmentIv = iv != null || !encrypted ? iv
                        : "0x" + Long.toHexString(mediaSequence + segments.size());
                // With media sequence 100 and two segments already added, an encrypted segment
                // without an IV gets "0x66", the hex form of 102.
                segments.add(new MediaPlaylist.PlaylistEntry(line, durationUs, relativeDiscontinuitySequence,
                        relativeStartTimeUs, encrypted, keyUri, segmentIv, byterangeOffset, byterangeLength));
                // Sets the next segment's start time: segments of 4 s and 6 s put the third at
                // 10,000,000 µs.
                relativeStartTimeUs += durationUs;
                // Ranges chain: "1000@0" followed by "500" places the second segment at offset
                // 1000.
                if (byterangeLength != -1) {
                    byterangeOffset += byterangeLength;
                }
                // After these resets, a following segment without its own #EXT-X-BYTERANGE gets
                // -1, and one without #EXTINF gets a duration of 0.
                byterangeLength = -1;
                durationUs = 0;
            }
        }
        return new MediaPlaylist(playlistType, baseUri, startOffsetUs, 0, hasDiscontinuitySequence,
                discontinuitySequence, mediaSequence, version, targetDurationUs, hasEndTag, hasProgramDateTime,
                initSegment, segments);
    }
}
