// Stand-in for Firebase Dynamic Links' short link result (never produced here).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();
}
