/*
 * Turns a provider's item type text into a numeric item kind.
 */
package it.ixnenex.cloudmanagercore.util;

public class ItemTypeUtils {
    // 1 = file, 2 = folder; a missing type counts as a folder
    public static int toItemType(String type) {
        if (type != null) {
            try {
                // Matching ignores case, so "FOLDER" and "Folder" both give 2.
                if (type.equalsIgnoreCase("file")) {
                    return 1;

                } else if (type.equalsIgnoreCase("folder")) {
                    return 2;
                } else if (type.equalsIgnoreCase("folder_one_drive")) {
                    return 2;
                } else if (type.equalsIgnoreCase("application/vnd.google-apps.folder")) {
                    return 2;
                } else {
                    // Any other text, such as the MIME type "image/png", counts as a file.
                    return 1;
                }
            } catch (Exception e) {

            }
        } else {
            return 2;
        }
        return 1;
    }
}
