/*
 * Stateless singleton RxJava Consumer that casts its argument to Throwable and hands it to a
 * static BrowserTaskManager method; any throwable raised is rethrown through rethrow without
 * wrapping.
 */
package it.ixnenex.tdownloader.download;

import io.reactivex.functions.Consumer;

public final class ThrowingConsumerB implements Consumer {
    public static final ThrowingConsumerB INSTANCE = new ThrowingConsumerB();

    private ThrowingConsumerB() {
    }

    @Override
    public final void accept(Object obj) {
        try {
            BrowserTaskManager.access$29100((Throwable) obj);
            throw null;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
