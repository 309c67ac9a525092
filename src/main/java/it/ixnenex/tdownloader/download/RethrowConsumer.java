/*
 * Singleton error consumer that passes every Throwable it receives to
 * TaskErrorHandler.Delegate.handleError.
 */
package it.ixnenex.tdownloader.download;

public final class RethrowConsumer implements io.reactivex.functions.Consumer<Throwable> {
  public static final RethrowConsumer INSTANCE = new RethrowConsumer();

  private RethrowConsumer() {
  }

  @Override
  public final void accept(Throwable throwable) {
    TaskErrorHandler.Delegate.handleError(throwable);
  }
}
