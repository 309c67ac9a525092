/*
 * Holds the drive answer as nested holders: Quota, and Owner wrapping a further User. A name is
 * read as getOwner().getUser().getDisplayName(), so check for null at each step.
 */
package it.ixnenex.cloudmanagercore.model.onedrive;

/**
 * Answer of GET drive.
 */
public class OneDriveCloudInfo {

    private Quota quota;
    private Owner owner;

    public Quota getQuota() {
        return quota;
    }

    public void setQuota(Quota quota) {
        this.quota = quota;
    }

    public Owner getOwner() {
        return owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public static class Quota {

        /**
         * Unlike the String quota in GoogleDriveCloudInfo, used and total are primitive longs, so
         * an absent value reads as 0 and both work in arithmetic directly.
         */
        private long used;
        private long total;

        public long getUsed() {
            return used;
        }

        public void setUsed(long used) {
            this.used = used;
        }

        public long getTotal() {
            return total;
        }

        public void setTotal(long total) {
            this.total = total;
        }
    }

    public static class Owner {

        private User user;

        public User getUser() {
            return user;
        }

        public void setUser(User user) {
            this.user = user;
        }

        /**
         * These are static nested classes, so each one can be built without an enclosing instance.
         */
        public static class User {

            private String id;
            private String displayName;

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getDisplayName() {
                return displayName;
            }

            public void setDisplayName(String displayName) {
                this.displayName = displayName;
            }
        }
    }
}
