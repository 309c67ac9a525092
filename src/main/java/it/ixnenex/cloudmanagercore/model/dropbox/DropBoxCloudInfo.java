/*
 * Maps the space usage answer: bytes used at the top level, the quota nested in allocation.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

/**
 * Answer of users/get_space_usage.
 */
public class DropBoxCloudInfo {

    private long used;
    private Allocation allocation;

    public long getUsed() {
        return used;
    }

    public void setUsed(long used) {
        this.used = used;
    }

    public Allocation getAllocation() {
        return allocation;
    }

    public void setAllocation(Allocation allocation) {
        this.allocation = allocation;
    }

    public static class Allocation {

        /**
         * Quota in bytes; free space is allocated minus used, e.g. 2000 and 500 leave 1500.
         * allocation is null if the answer lacks it.
         */
        private long allocated;

        public long getAllocated() {
            return allocated;
        }

        public void setAllocated(long allocated) {
            this.allocated = allocated;
        }
    }
}
