// Replacement for mosby-conductor's MvpController: a Conductor Controller that creates its presenter
// on first use, attaches itself as the view once its view exists, detaches before the view is
// destroyed and destroys the presenter with the controller.
package com.hannesdorfmann.mosby3;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.bluelinelabs.conductor.Controller;
import com.hannesdorfmann.mosby3.mvp.MvpPresenter;
import com.hannesdorfmann.mosby3.mvp.MvpView;

public abstract class MvpController<V extends MvpView, P extends MvpPresenter<V>> extends Controller implements MvpView {

    private P presenter;

    public MvpController() {
        addPresenterLifecycle();
    }

    public MvpController(Bundle args) {
        super(args);
        addPresenterLifecycle();
    }

    public abstract P createPresenter();

    public P getPresenter() {
        if (presenter == null) {
            presenter = createPresenter();
            if (presenter == null) {
                throw new NullPointerException("Presenter returned from createPresenter() is null in " + getClass().getName());
            }
        }
        return presenter;
    }

    @SuppressWarnings("unchecked")
    public V getMvpView() {
        return (V) this;
    }

    private void addPresenterLifecycle() {
        addLifecycleListener(new LifecycleListener() {
            @Override
            public void postCreateView(@NonNull Controller controller, @NonNull View view) {
                getPresenter().attachView(getMvpView());
            }

            @Override
            public void preDestroyView(@NonNull Controller controller, @NonNull View view) {
                if (presenter != null) {
                    presenter.detachView();
                }
            }

            @Override
            public void postDestroy(@NonNull Controller controller) {
                if (presenter != null) {
                    presenter.destroy();
                    presenter = null;
                }
            }
        });
    }
}
