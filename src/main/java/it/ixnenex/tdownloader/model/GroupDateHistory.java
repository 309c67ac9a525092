/*
 * Mutable bucket that groups history entries by calendar day: day, month and year identify the
 * bucket and dateValue is set apart from them. All ints are 0 and dateValue is null until set.
 */
package it.ixnenex.tdownloader.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The history entries of one day (month is zero-based, as Calendar gives it); dateValue is the
 * date shown for the group. dateEntries is never null and takes entries through add.
 */
public class GroupDateHistory {

    private int day;
    private int month;
    private int year;
    private Date dateValue;
    /**
     * Created empty along with the object and never replaced, since it has no setter;
     * getDateEntries hands out this same list, so changes made through it change the group.
     */
    private List<HistoryEntry> dateEntries = new ArrayList<>();

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public Date getDateValue() {
        return dateValue;
    }

    public void setDateValue(Date dateValue) {
        this.dateValue = dateValue;
    }

    public List<HistoryEntry> getDateEntries() {
        return dateEntries;
    }
}
