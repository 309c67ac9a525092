/*
 * Empty presenter base that inherits Mosby's MvpBasePresenter and adds nothing.
 */
package it.ixnenex.tdownloader.archive;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

public class ArchiveBase extends MvpBasePresenter {
}
