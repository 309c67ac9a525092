// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): the generated proxy interface of PlaylistTrackMetadataMediaStore, with the accessors that the model marks @Override.
package io.realm;

public interface n1 {

    String realmGet$album();

    String realmGet$artist();

    long realmGet$duration();

    long realmGet$lastModified();

    String realmGet$mimeType();

    long realmGet$size();

    String realmGet$title();

    String realmGet$urlFile();

    String realmGet$urlThumbString();

    void realmSet$album(String album);

    void realmSet$artist(String artist);

    void realmSet$duration(long duration);

    void realmSet$lastModified(long lastModified);

    void realmSet$mimeType(String mimeType);

    void realmSet$size(long size);

    void realmSet$title(String title);

    void realmSet$urlFile(String urlFile);

    void realmSet$urlThumbString(String urlThumbString);
}
