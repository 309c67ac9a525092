/*
 * Holds an error body made of an ErrorDetail and a summary string; the snake_case name
 * error_summary lets a mapper that matches field names bind a key of that name.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

public class AppendDataInSessionErrorResponse {

    private ErrorDetail error;
    private String error_summary;

    public AppendDataInSessionErrorResponse() {
    }

    public ErrorDetail getError() {
        return error;
    }

    public String getError_summary() {
        return error_summary;
    }

    public void setError(ErrorDetail error) {
        this.error = error;
    }

    public void setError_summary(String error_summary) {
        this.error_summary = error_summary;
    }
}
