/*
 * Holds the account answer as two nested holders, StorageQuota and User; either one stays null
 * when the answer leaves its part out, so check getStorageQuota() and getUser() before reading
 * through them.
 */
package it.ixnenex.cloudmanagercore.model.googledrive;

/**
 * Answer of about (fields storageQuota or user).
 */
public class GoogleDriveCloudInfo {

    private StorageQuota storageQuota;
    private User user;

    public StorageQuota getStorageQuota() {
        return storageQuota;
    }

    public void setStorageQuota(StorageQuota storageQuota) {
        this.storageQuota = storageQuota;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * This class is static, like User, so a mapper can build either one without an enclosing
     * GoogleDriveCloudInfo instance.
     */
    public static class StorageQuota {

        /**
         * limit and usage are Strings, not numbers, so any arithmetic on them needs Long.parseLong
         * first, and a value the answer leaves out stays null.
         */
        private String limit;
        private String usage;

        public String getLimit() {
            return limit;
        }

        public void setLimit(String limit) {
            this.limit = limit;
        }

        public String getUsage() {
            return usage;
        }

        public void setUsage(String usage) {
            this.usage = usage;
        }
    }

    public static class User {

        /**
         * Four plain strings with no logic; any one the answer leaves out stays null.
         */
        private String displayName;
        private String emailAddress;
        private String photoLink;
        private String permissionId;

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        public void setEmailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
        }

        public String getPhotoLink() {
            return photoLink;
        }

        public void setPhotoLink(String photoLink) {
            this.photoLink = photoLink;
        }

        public String getPermissionId() {
            return permissionId;
        }

        public void setPermissionId(String permissionId) {
            this.permissionId = permissionId;
        }
    }
}
