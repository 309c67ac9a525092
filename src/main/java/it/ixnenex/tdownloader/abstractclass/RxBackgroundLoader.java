package it.ixnenex.tdownloader.abstractclass;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiConsumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Cancellable Background Rx Loader
 */
public abstract class RxBackgroundLoader {

  /**
   * Only the latest run is held; calling execute again overwrites it, so cancel stops only that
   * run.
   */
  private Disposable disposable = null;
  private Scheduler subscribeScheduler;
  private Scheduler observeScheduler;

  /**
   * Creates one data source using the arguments, so it can be subscribed.
   * @param args arguments for the source
   * @return Single
   */
  protected abstract Single<Object> createSource(Object... args);

  /**
   * Creates and subscribes to the data source using the arguments
   * @param consumer callback that receives the value or the error
   * @param args arguments for the source
   */
  private void subscribeSource(BiConsumer consumer, Object... args) {
    disposable = createSource(args).subscribeOn(subscribeScheduler)
                                   .observeOn(observeScheduler)
                                   .subscribe(consumer);
  }

  /**
   * Always subscribes on the IO scheduler and delivers to the consumer on the Android main thread;
   * both are reset on every call.
   */
  public void execute(BiConsumer consumer, Object... args) {

    subscribeScheduler = Schedulers.io();
    observeScheduler = AndroidSchedulers.mainThread();
    subscribeSource(consumer, args);
  }

  /**
   * Cancels the subscribed source on demand.
   */
  public void cancel() {
    // Does nothing if execute never ran or the run is already disposed; a second call is a no-op.
    if (disposable != null && !disposable.isDisposed()) {
      disposable.dispose();
    }
  }
}
