/*
 * Re-exports two app dimension ids, the thumbnail size and the enter-shadow size, under this
 * package.
 */
package it.ixnenex.webtab;

import it.ixnenex.amerigo.R;

/**
 * Dimension ids the tab classes read.
 */
public final class ResourceIds {
    public static final int tab_thumb_size = R.dimen.tab_thumb_size;
    public static final int tab_enter_shadow_size = R.dimen.tab_enter_shadow_size;
}
