/*
 * Re-exports one app drawable id, tab_enter_shadow, under this package.
 */
package it.ixnenex.webtab;

import it.ixnenex.amerigo.R;

/**
 * Drawable ids the tab classes read.
 */
public final class ResourceDrawables {
    public static final int tab_enter_shadow = R.drawable.tab_enter_shadow;
}
