/*
 * Gson type token for ArrayList<CloudFileInfo>; saveProgress serializes the updated upload list
 * with it.
 */
package it.ixnenex.tdownloader.download;

import com.google.gson.reflect.TypeToken;

import it.ixnenex.auth.session.CloudFileInfo;

import java.util.ArrayList;

class UpdateUploadSaveType extends TypeToken<ArrayList<CloudFileInfo>> {
    UpdateUploadSaveType(PreferenceUploadRepository repository) {
    }
}
