/*
 * Serializable holder of two long counts, allocated space and used space, set and read through
 * plain accessors; both start at zero.
 */
package it.ixnenex.cloudmanagercore.model.cloudservice;

import java.io.Serializable;

public class CloudSpaceAllocationModel implements Serializable {

    /**
     * Nothing ties the two values together, so either may be set to any long.
     */
    private long allocatedSpace;
    private long usedSpace;


    public CloudSpaceAllocationModel() {
    }

    public long getAllocatedSpace() {
        return allocatedSpace;
    }

    public long getUsedSpace() {
        return usedSpace;
    }

    public void setAllocatedSpace(long allocatedSpace) {
        this.allocatedSpace = allocatedSpace;
    }

    public void setUsedSpace(long usedSpace) {
        this.usedSpace = usedSpace;
    }
}
