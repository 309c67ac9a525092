// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): the generated proxy interface of FileMetadataArchive, with the accessors that the model marks @Override.
package io.realm;

public interface z0 {

    String realmGet$album();

    String realmGet$author();

    String realmGet$extensionFile();

    boolean realmGet$fromExt();

    long realmGet$lastModified();

    String realmGet$mimeTypeFile();

    String realmGet$nameFile();

    String realmGet$pathFile();

    String realmGet$pathFolderRelativeToRoot();

    String realmGet$pathToHlsFileM3U8();

    long realmGet$sizeFile();

    String realmGet$title();

    String realmGet$urlThumbFile();

    String realmGet$uuidFile();

    void realmSet$album(String album);

    void realmSet$author(String author);

    void realmSet$extensionFile(String extensionFile);

    void realmSet$fromExt(boolean fromExt);

    void realmSet$lastModified(long lastModified);

    void realmSet$mimeTypeFile(String mimeTypeFile);

    void realmSet$nameFile(String nameFile);

    void realmSet$pathFile(String pathFile);

    void realmSet$pathFolderRelativeToRoot(String pathFolderRelativeToRoot);

    void realmSet$pathToHlsFileM3U8(String pathToHlsFileM3U8);

    void realmSet$sizeFile(long sizeFile);

    void realmSet$title(String title);

    void realmSet$urlThumbFile(String urlThumbFile);

    void realmSet$uuidFile(String uuidFile);
}
