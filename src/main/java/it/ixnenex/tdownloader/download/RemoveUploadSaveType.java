/*
 * Gson type token for ArrayList<CloudFileInfo>; saveFailure serializes the shortened upload list
 * with it.
 */
package it.ixnenex.tdownloader.download;

import com.google.gson.reflect.TypeToken;

import it.ixnenex.auth.session.CloudFileInfo;

import java.util.ArrayList;

class RemoveUploadSaveType extends TypeToken<ArrayList<CloudFileInfo>> {
    RemoveUploadSaveType(PreferenceUploadRepository repository) {
    }
}
