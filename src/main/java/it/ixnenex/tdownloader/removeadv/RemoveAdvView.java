package it.ixnenex.tdownloader.removeadv;

import e.d.a.a.c_2;

/**
 * The remove-ads screen shows either an error or the loaded invite count.
 */
public interface RemoveAdvView extends c_2 {

    void showError();

    void showResult(Integer count);
}
