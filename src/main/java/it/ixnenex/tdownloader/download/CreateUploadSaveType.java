/*
 * Gson type token for ArrayList<CloudFileInfo>; insertTask serializes the updated upload list with
 * it.
 */
package it.ixnenex.tdownloader.download;

import com.google.gson.reflect.TypeToken;

import it.ixnenex.auth.session.CloudFileInfo;

import java.util.ArrayList;

class CreateUploadSaveType extends TypeToken<ArrayList<CloudFileInfo>> {
    CreateUploadSaveType(PreferenceUploadRepository repository) {
    }
}
