/*
 * Loads the storage quota and user profile of one cloud account, attaches both to the given
 * CloudAccountResumeEntry, and emits that same entry. The two client requests are zipped, so the
 * entry is filled only after both succeed. An error from either request fails the Single.
 */
package it.ixnenex.tdownloader.archive.cloudaccount;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.BiFunction;

import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceUserInfoModel;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudSpaceAllocationModel;
import it.ixnenex.tdownloader.abstractclass.RxBackgroundLoader;
import it.ixnenex.tdownloader.model.CloudAccountResumeEntry;
import it.ixnenex.transfer.CloudAccountManager;

public class CloudAccountInfoTask extends RxBackgroundLoader {

  private final CloudAccountManager cloudService;

  public CloudAccountInfoTask(final CloudAccountManager cloudService){

    this.cloudService = cloudService;
  }

  @Override
  protected Single createSource(final Object ... args){

    // args[0] must be a CloudAccountResumeEntry. This cast sits outside the try, so a wrong or
    // missing argument throws instead of becoming an error Single.
    final CloudAccountResumeEntry entry = (CloudAccountResumeEntry) args[0];

    try {
      final Single objectSingle = Observable.zip(this.cloudService.getClient(entry.getCloudAccount()).getSpaceAllocation().toObservable(),
          this.cloudService.getClient(entry.getCloudAccount()).getUserInfo().toObservable(), new BiFunction<CloudSpaceAllocationModel, CloudServiceUserInfoModel, CloudAccountResumeEntry>() {
            @Override
            public CloudAccountResumeEntry apply(CloudSpaceAllocationModel spaceModel, CloudServiceUserInfoModel userInfo) throws Exception {
              entry.getCloudAccount().setUserInfo(userInfo);
              entry.setSpaceModel(spaceModel);
              return entry;
            }
          }).singleOrError();
      return objectSingle;
    }catch (Exception re){
      re.printStackTrace();
      // Synchronous failures while getting the client or building either request end up here, and
      // reach the subscriber as an error Single.
      return Single.error(re);
    }
  }
}
