/*
 * Shared base holding a context, a session listener and an attempt limit; the constructor sets
 * only the context.
 */
package it.ixnenex.transfer;

import android.content.Context;

import it.ixnenex.auth.callback.SessionListener;

public class BaseDownloadComponent {
    protected final Context context;
    protected SessionListener delegate;
    protected int maxAttempts;
    protected BaseDownloadComponent(Context mContext) {
        this.context = mContext;
    }
}
