// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): the generated proxy interface of BrowserDownloadItem, with the accessors that the model marks @Override.
package io.realm;

public interface x0 {

    String realmGet$contentDisposition();

    long realmGet$contentLenght();

    Boolean realmGet$convertToAudioOnEndDownload();

    String realmGet$extension();

    String realmGet$finalPath();

    String realmGet$mimetype();

    String realmGet$nameFile();

    String realmGet$url();

    String realmGet$uuid();

    void realmSet$contentDisposition(String contentDisposition);

    void realmSet$contentLenght(long contentLenght);

    void realmSet$convertToAudioOnEndDownload(Boolean convertToAudioOnEndDownload);

    void realmSet$extension(String extension);

    void realmSet$finalPath(String finalPath);

    void realmSet$mimetype(String mimetype);

    void realmSet$nameFile(String nameFile);

    void realmSet$url(String url);

    void realmSet$uuid(String uuid);
}
