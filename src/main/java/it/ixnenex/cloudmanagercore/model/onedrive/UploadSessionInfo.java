/*
 * Holds an upload session's upload URL, its expiry time and its list of expected ranges, all as
 * raw strings that nothing here parses.
 */
package it.ixnenex.cloudmanagercore.model.onedrive;

import java.util.ArrayList;
import java.util.List;

public class UploadSessionInfo {

    private String uploadUrl;
    private String expirationDateTime;
    /**
     * Starts empty, so a fresh object returns an empty list rather than null; each entry stays as
     * the range text, unparsed.
     */
    private List<String> nextExpectedRanges = new ArrayList<>();

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getExpirationDateTime() {
        return expirationDateTime;
    }

    public void setExpirationDateTime(String expirationDateTime) {
        this.expirationDateTime = expirationDateTime;
    }

    public List<String> getNextExpectedRanges() {
        return nextExpectedRanges;
    }

    public void setNextExpectedRanges(List<String> nextExpectedRanges) {
        this.nextExpectedRanges = nextExpectedRanges;
    }
}
