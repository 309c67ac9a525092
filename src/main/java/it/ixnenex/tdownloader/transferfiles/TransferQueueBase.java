/*
 * Empty presenter type bound to Mosby's generic MvpView; it adds no behaviour.
 */
package it.ixnenex.tdownloader.transferfiles;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

public class TransferQueueBase extends MvpBasePresenter<com.hannesdorfmann.mosby3.mvp.MvpView> {

}
