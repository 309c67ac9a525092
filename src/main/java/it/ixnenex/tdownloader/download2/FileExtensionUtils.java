/*
 * Splits names and paths using only '/' as the separator. extensionIndex is the single rule the
 * extension and name helpers share, so changing it changes them all. Apart from hasExtension and
 * parsePath, every method throws NullPointerException on null.
 */
package it.ixnenex.tdownloader.download2;

/**
 * Extension and name parts of a file name or path. The extension is the text after the last dot
 * of the name (the part after the last '/'), without the dot; a name with no dot, or ending with
 * one, has none.
 */
public class FileExtensionUtils {

    public static int lastSeparatorIndex(String path) {
        // Only '/' counts as a separator; a backslash is an ordinary character.
        return path.lastIndexOf('/');
    }

    public static int getNameStartIndex(String path) {
        // With no separator, -1 + 1 gives 0, so the whole string is the name.
        return lastSeparatorIndex(path) + 1;
    }

    public static String getFileName(String path) {
        return path.substring(getNameStartIndex(path));
    }

    /**
     * Index of the dot before the extension, or -1 when there is no extension.
     */
    public static int extensionIndex(String name) {
        int dot = name.lastIndexOf('.');
        // Examples: dir.v2/readme has its dot at 3, before the name start at 7, so it gives -1.
        // archive.tar.gz gives the last dot, then gz. file. gives -1. .hidden has its dot at 0,
        // which is not before the start, so the extension is hidden.
        if (dot < getNameStartIndex(name) || dot == name.length() - 1) {
            return -1;
        }
        return dot;
    }

    public static boolean hasExtension(String name) {
        // The only null-tolerant check here; null gives false.
        return name != null && extensionIndex(name) > -1;
    }

    public static String getExtension(String name) {
        int dot = extensionIndex(name);
        return dot > -1 ? name.substring(dot + 1) : "";
    }

    public static String getNameWithoutExtension(String name) {
        int dot = extensionIndex(name);
        return dot > -1 ? name.substring(0, dot) : name;
    }

    /**
     * The path with repeated separators collapsed and no trailing separator (except for "/").
     */
    public static String normalizePath(String path) {
        // Example: a//b/// becomes a/b/, then a/b.
        String normalized = path.replaceAll("/{2,}", "/");
        // The length check keeps a lone / as the root path.
        if (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * The file path held in a media store DATA value (a plain path, or a file:// URI).
     */
    public static String parsePath(String data) {
        if (data == null) {
            return "";
        }
        return data.startsWith("file://") ? data.substring("file://".length()) : data;
    }
}
