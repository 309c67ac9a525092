// Stand-in for Firebase Dynamic Links' link builder: building a short link always fails here.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

public class DynamicLink {

    public static class Builder {
        private Uri link;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            // Firebase asks its link service here; this stub fails without asking.
            return Task.forException(new IOException("Dynamic link service unavailable for " + link));
        }
    }
}
