package it.ixnenex.tdownloader.removeadv;

import e.d.a.a.a;

import i.a.f0.b;

import it.ixnenex.ReferralManager;
import it.ixnenex.tdownloader.download2.SchedulerProvider;

/**
 * Loads the invite count from the ReferralManager and passes the outcome to a RemoveAdvView.
 */
public class RemoveAdvPresenter extends a<RemoveAdvView> {

    private final ReferralManager repository;

    private b disposable;

    public RemoveAdvPresenter(ReferralManager repository) {

        this.repository = repository;
    }

    @Override
    public void a(boolean shouldDestroy) {
        super.a(shouldDestroy);
        // A load still running is disposed after the superclass call, so its outcome is not
        // delivered.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void b(RemoveAdvView view) {
        super.b(view);
    }

    public void search(String query) {


        disposable = repository.loadInvitesCount(query)
                .D(SchedulerProvider.getInstance().computationScheduler())
                .u(SchedulerProvider.getInstance().mainThreadScheduler())
                .z((strings, throwable) -> {
                    // Nothing is shown when c() returns null. Otherwise exactly one of showError
                    // or showResult runs, depending on whether the load failed.
                    if (c() != null) {
                        if (throwable != null) {
                            c().showError();
                        } else {
                            c().showResult(strings);
                        }
                    }
                });


    }
}
