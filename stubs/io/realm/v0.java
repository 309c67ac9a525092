// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): the generated proxy interface of BookmarkEntry, with the accessors that the model marks @Override.
package io.realm;

public interface v0 {

    String realmGet$title();

    String realmGet$url();

    void realmSet$title(String title);

    void realmSet$url(String url);
}
