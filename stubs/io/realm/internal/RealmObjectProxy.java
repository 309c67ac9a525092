// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): the generated proxies' interface. Stored objects here are the model objects themselves, so none implements it.
package io.realm.internal;

public interface RealmObjectProxy {

    void realm$injectObjectContext();

    Object realmGet$proxyState();
}
