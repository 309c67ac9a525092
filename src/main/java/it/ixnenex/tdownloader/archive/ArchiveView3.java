/*
 * Callbacks ArchivePresenter4 makes on the main thread: loading, items and load errors for
 * loadImages, progress and image results for deleteImage, and showError or showCloudObject for
 * openCloudObject.
 */
package it.ixnenex.tdownloader.archive;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.model.ImageSourceModel;

import java.util.List;

interface ArchiveView3 extends MvpView {

    void showImage(ImageSourceModel imageSourceModel);

    void showProgress();

    void showLoadError();

    void showItems(List<ImageSourceModel> files);

    void hideProgress();

    void hideLoading();

    void showImageError(Throwable e);

    void showLoading();

    void showError(Throwable throwable);

    void showCloudObject(CloudServiceObject cloudServiceObject);
}
