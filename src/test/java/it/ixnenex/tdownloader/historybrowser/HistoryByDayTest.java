/*
 * Saves four visits to a throwaway Realm file and checks the repository's grouped query. Each
 * visit's id is built from url, year, month and day, so repeat visits to one url on one day share
 * an entry, while the same url on another day stays separate. The query returns one group per day,
 * newest day first.
 */
package it.ixnenex.tdownloader.historybrowser;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import io.realm.RealmConfiguration;
import it.ixnenex.tdownloader.model.GroupDateHistory;
import it.ixnenex.tdownloader.model.HistoryEntry;

import static org.junit.Assert.assertEquals;

/**
 * The history screen's rule: visits grouped by day, newest day first, one entry per page and day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HistoryByDayTest {

    @Test
    public void visitsAreGroupedByDayNewestFirstWithOneEntryPerPageAndDay() throws Exception {
        // A fresh temp directory on each run keeps entries from earlier runs out of the counts.
        RealmConfiguration config = new RealmConfiguration.Builder()
                .directory(Files.createTempDirectory("history").toFile()).name("history").build();
        HistoryRepository repository = HistoryRepository.getInstance();
        repository.saveEntry(visit("http://a.test/", 13, 9), config).blockingAwait();
        repository.saveEntry(visit("http://b.test/", 14, 8), config).blockingAwait();
        // The third and fourth saves share the a.test/day-14 id, so together they leave one entry.
        // Day 14 ends with a.test and b.test (2 entries) and day 13 with a.test only (1).
        repository.saveEntry(visit("http://a.test/", 14, 10), config).blockingAwait();
        repository.saveEntry(visit("http://a.test/", 14, 11), config).blockingAwait();

        List<GroupDateHistory> groups = repository.queryGroupedHistory(config).blockingGet();

        assertEquals(2, groups.size());
        assertEquals(14, groups.get(0).getDay());
        assertEquals(2, groups.get(0).getDateEntries().size());
        assertEquals(13, groups.get(1).getDay());
        assertEquals(1, groups.get(1).getDateEntries().size());
    }

    /**
     * Builds a visit at the given day and hour of a fixed month and year. The date fields, the
     * timestamp and the id all come from the same values, so they agree with each other.
     */
    private HistoryEntry visit(String url, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.DECEMBER, day, hour, 0, 0);
        HistoryEntry e = new HistoryEntry();
        e.setUrl(url);
        e.setTitle(url);
        e.setYear(2026);
        e.setMonth(Calendar.DECEMBER);
        e.setDay(day);
        e.setLastVisitedDate(c.getTime());
        e.setLastvisitedTimeStamp(c.getTimeInMillis());
        e.setIdUrlData(HistoryEntry.createId(url, 2026, Calendar.DECEMBER, day));
        return e;
    }
}
