// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): the generated proxy interface of HistoryEntry, with the accessors that the model marks @Override.
package io.realm;

import java.util.Date;

public interface b1 {

    int realmGet$day();

    String realmGet$idUrlData();

    Date realmGet$lastVisitedDate();

    long realmGet$lastvisitedTimeStamp();

    int realmGet$month();

    String realmGet$title();

    String realmGet$url();

    int realmGet$year();

    void realmSet$day(int day);

    void realmSet$idUrlData(String idUrlData);

    void realmSet$lastVisitedDate(Date lastVisitedDate);

    void realmSet$lastvisitedTimeStamp(long lastvisitedTimeStamp);

    void realmSet$month(int month);

    void realmSet$title(String title);

    void realmSet$url(String url);

    void realmSet$year(int year);
}
