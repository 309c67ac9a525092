/*
 * Holds the fields of a text search: the scope path, the query, a paging start, a result cap and a
 * mode string, with no checks on any of them.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

public class RequestSearchWithTextModel {

    private String path;
    private String query;
    /**
     * start and max_results are primitive longs, so both are 0 unless set; start pairs with the
     * String cursor in ListInSearchWithTextResponseModel.
     */
    private long start;
    private long max_results;
    private String mode;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getMax_results() {
        return max_results;
    }

    public void setMax_results(long max_results) {
        this.max_results = max_results;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
