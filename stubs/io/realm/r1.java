// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): the generated proxy interface of TDownloaderCloudServiceObjectStorage, with the accessors that the model marks @Override.
package io.realm;

public interface r1 {

    String realmGet$createdAt();

    String realmGet$id();

    String realmGet$mimeType();

    String realmGet$modifiedAt();

    String realmGet$name();

    String realmGet$path();

    long realmGet$size();

    int realmGet$type();

    String realmGet$urlShowOrStream();

    String realmGet$urlThumbFile();

    String realmGet$urlWebFile();

    String realmGet$uuid();

    void realmSet$createdAt(String createdAt);

    void realmSet$id(String id);

    void realmSet$mimeType(String mimeType);

    void realmSet$modifiedAt(String modifiedAt);

    void realmSet$name(String name);

    void realmSet$path(String path);

    void realmSet$size(long size);

    void realmSet$type(int type);

    void realmSet$urlShowOrStream(String urlShowOrStream);

    void realmSet$urlThumbFile(String urlThumbFile);

    void realmSet$urlWebFile(String urlWebFile);

    void realmSet$uuid(String uuid);
}
