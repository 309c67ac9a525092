// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): the generated proxy interface of HlsMediaPlaylistSegmentStorageData; empty, as the model marks none of its accessors @Override.
package io.realm;

public interface d1 {
}
