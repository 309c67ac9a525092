/*
 * Holds a flag char plus a single vendor id and a start and end id, all as strings, with
 * package-private accessors and no check tying the flag to which ids are set.
 */
package it.ixnenex.isgdpr;

class VendorRange {

    private String singleVendorId;
    private String startVendorId;
    private String endVendorId;
    private char singleOrRange;

    String getEndVendorId() {
        return endVendorId;
    }

    char getSingleOrRange() {
        return singleOrRange;
    }

    String getSingleVendorId() {
        return singleVendorId;
    }

    String getStartVendorId() {
        return startVendorId;
    }

    void setEndVendorId(final String endVendorId) {
        this.endVendorId = endVendorId;
    }

    void setSingleOrRange(final char singleOrRange) {
        this.singleOrRange = singleOrRange;
    }

    void setSingleVendorId(final String singleVendorId) {
        this.singleVendorId = singleVendorId;
    }

    void setStartVendorId(final String startVendorId) {
        this.startVendorId = startVendorId;
    }

    @Override
    public String toString() {
        // Starts each field on a new line so the ranges read one field per line when
        // ConsentEntries prints its list.
        return "\nsingleOrRange=" + singleOrRange + "\nsingleVendorId=" + singleVendorId + "\nstartVendorId=" + startVendorId + "\nendVendorId=" + endVendorId;
    }

}
