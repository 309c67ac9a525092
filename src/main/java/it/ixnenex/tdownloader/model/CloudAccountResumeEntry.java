/*
 * Groups a cloud service session, its space allocation and the flags accountMustReconfigured and
 * lastSynkInError into one Serializable value.
 */
package it.ixnenex.tdownloader.model;

import it.ixnenex.cloudmanagercore.model.cloudservice.CloudSpaceAllocationModel;
import it.ixnenex.auth.session.CloudServiceSession;

import java.io.Serializable;

/**
 * Java serialization of an entry succeeds only if the session and space model it holds are
 * themselves serializable or null.
 */
public class CloudAccountResumeEntry implements Serializable {

	private CloudServiceSession				cloudAccount;
	/**
	 * Both flags default to false until set.
	 */
	private boolean							accountMustReconfigured;
	private boolean							lastSynkInError;
	private CloudSpaceAllocationModel		spaceModel;


	public CloudServiceSession getCloudAccount() {
		return cloudAccount;
	}

	public CloudSpaceAllocationModel getSpaceModel() {
		return spaceModel;
	}

	public boolean isAccountMustReconfigured() {
		return accountMustReconfigured;
	}

	public boolean isLastSynkInError() {
		return lastSynkInError;
	}

	public void setAccountMustReconfigured(boolean accountMustReconfigured) {
		this.accountMustReconfigured = accountMustReconfigured;
	}

	public void setCloudAccount(CloudServiceSession cloudAccount) {
		this.cloudAccount = cloudAccount;
	}

	public void setLastSynkInError(boolean lastSynkInError) {
		this.lastSynkInError = lastSynkInError;
	}

	public void setSpaceModel(CloudSpaceAllocationModel spaceModel) {
		this.spaceModel = spaceModel;
	}
}
