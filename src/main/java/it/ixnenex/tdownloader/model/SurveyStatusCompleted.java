/*
 * Serializable pair recording whether a survey was completed and a timestamp. The no-argument
 * constructor leaves false and 0, while the two-argument one sets both at once. Nothing ties the
 * timestamp to the flag.
 */
package it.ixnenex.tdownloader.model;

import java.io.Serializable;

public class SurveyStatusCompleted implements Serializable
{
    // PROPERTIES ****************************************************************************************************
    private boolean isCompleted;
    private long timeStampCompleted;

    public SurveyStatusCompleted() {
        super();
    }

    public SurveyStatusCompleted(boolean isCompleted, long timeStamp) {
        this.isCompleted = isCompleted;
        this.timeStampCompleted = timeStamp;
    }

    // METHODS *******************************************************************************************************
    public long getTimeStampCompleted() {
        return timeStampCompleted;
    }

    /**
     * Reads the field of the same name; its setter is setCompleted, not setIsCompleted.
     */
    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    /**
     * Stored as given; setting the timestamp does not change the completed flag.
     */
    public void setTimeStampCompleted(long timeStampCompleted) {
        this.timeStampCompleted = timeStampCompleted;
    }
}
