/*
 * Cleans file names before they are written, finds a file's folder relative to a named root
 * folder, and walks or deletes folder trees. The folder lookup and the walks touch the file
 * system, so their results depend on what exists on disk at call time.
 */
package it.ixnenex.tdownloader.download2;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;

/**
 * File names made safe to write, paths relative to the app's root folder, and file walks.
 */
public class FileNameUtils {

    private static final int MAX_NAME_LENGTH = 120;

    /**
     * Lower-case and without dots; getMediaExtensions hands out a copy.
     */
    private static final String[] MEDIA_EXTENSIONS = {
            "mp4", "m4v", "mkv", "webm", "3gp", "avi", "mov", "ts", "m3u8", "mpv",
            "mp3", "m4a", "aac", "ogg", "oga", "opus", "wav", "flac"
    };

    /**
     * Replaces the characters a file name may not hold (separators, control characters and
     * \:*?"<>|) with '_'. Never returns null.
     */
    public static String sanitizeFileName(String name) {
        if (name == null) {
            return "";
        }
        // Java's \p{Cntrl} covers only ASCII control characters. Example: a/b:c?.mp4 becomes
        // a_b_c_.mp4, and surrounding whitespace is trimmed after the replacement.
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }

    /**
     * Decomposes accented letters and drops the accents, e.g. "canción" becomes "cancion".
     */
    public static String normalize(String name) {
        // NFD splits a letter such as ó into o plus a combining mark, and the regex then drops the
        // marks.
        return Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Cuts a name to at most MAX_NAME_LENGTH characters, without surrounding spaces.
     */
    public static String trimName(String name) {
        String trimmed = name.trim();
        // Cutting can leave a space at the end, hence the second trim, so the result may be
        // shorter than 120.
        return trimmed.length() > MAX_NAME_LENGTH ? trimmed.substring(0, MAX_NAME_LENGTH).trim() : trimmed;
    }

    /**
     * The folder of path (path itself when it is a directory, else its parent) relative to the
     * first folder named root in it, starting with "/"; the root folder itself gives "/".
     * A path with no such folder is returned as its folder.
     */
    public static String getPathRelativeTo(String root, String path) {
        File file = new File(path);
        // isDirectory checks the disk: a path that does not exist counts as a file, so its parent
        // is used. A bare name with no parent is used as is.
        String folder = file.isDirectory() || file.getParent() == null ? file.getPath() : file.getParent();
        String marker = "/" + root;
        // The trailing slash stops root Music from matching Music2, and the first match wins.
        // Example: root TD with /sd/TD/Videos/a.mp4 gives folder /sd/TD/Videos, then /Videos.
        int index = folder.indexOf(marker + "/");
        // Covers a folder that is the root itself, e.g. /sd/TD, where the rest is empty and
        // becomes /.
        if (index < 0 && folder.endsWith(marker)) {
            index = folder.length() - marker.length();
        }
        if (index < 0) {
            return folder;
        }
        String relative = folder.substring(index + marker.length());
        return relative.isEmpty() ? "/" : relative;
    }

    public static String[] getMediaExtensions() {
        return MEDIA_EXTENSIONS.clone();
    }

    /**
     * Every file (not folder) under folder, at any depth.
     */
    public static ArrayList<File> listAllFiles(File folder) {
        ArrayList<File> files = new ArrayList<>();
        // listFiles gives null for a non-directory or an I/O error, which yields an empty list.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    files.addAll(listAllFiles(child));
                } else {
                    files.add(child);
                }
            }
        }
        return files;
    }

    public static boolean deleteRecursive(File file) {
        // Children are deleted first, because File.delete fails on a folder that is not empty.
        // Failures below are ignored; only the top file's result is returned.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return file.delete();
    }
}
