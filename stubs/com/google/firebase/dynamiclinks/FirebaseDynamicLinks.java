// Stand-in for Firebase Dynamic Links: no link service here. An intent carries no pending dynamic
// link, and a short link cannot be made (the task fails, so callers fall back to the long link).
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        // The intent is never read; Firebase would take a pending link from it.
        return Task.forResult(null);
    }
}
