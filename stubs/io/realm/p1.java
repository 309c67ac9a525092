// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): the generated proxy interface of RequestDownloadStatusStorage, with the accessors that the model marks @Override.
package io.realm;

public interface p1 {

    int realmGet$stateRequest();

    void realmSet$stateRequest(int stateRequest);
}
