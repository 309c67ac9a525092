/*
 * Presenter for the remove-ads screen. search asks ReferralManager for an invite count for the
 * query and shows either the count or an error on the attached view. The work is subscribed on the
 * computation scheduler and observed on the main-thread scheduler, so view calls happen on the
 * main thread. detachView disposes the latest subscription so that results don't reach a detached
 * view.
 */
package it.ixnenex.tdownloader.removeadv;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import io.reactivex.disposables.Disposable;

import it.ixnenex.ReferralManager;
import it.ixnenex.tdownloader.download2.SchedulerProvider;

public class RemoveAdvPresenter extends MvpBasePresenter<RemoveAdvView> {

    private final ReferralManager repository;

    private Disposable disposable;

    public RemoveAdvPresenter(ReferralManager repository) {

        this.repository = repository;
    }

    @Override
    public void detachView(boolean shouldDestroy) {
        super.detachView(shouldDestroy);
        // Disposes only while the subscription is still active; a finished search leaves nothing
        // to do.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void attachView(RemoveAdvView view) {
        super.attachView(view);
    }

    public void search(String query) {


        disposable = repository.loadInvitesCount(query)
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe((strings, throwable) -> {
                    // Nothing is shown when getView() returns null. Otherwise exactly one of showError
                    // or showResult runs, depending on whether the load failed.
                    if (getView() != null) {
                        if (throwable != null) {
                            getView().showError();
                        } else {
                            getView().showResult(strings);
                        }
                    }
                });


    }
}
