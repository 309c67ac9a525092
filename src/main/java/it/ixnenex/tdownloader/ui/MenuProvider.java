/*
 * Contract for adding menu items and telling whether a menu may show.
 */
package it.ixnenex.tdownloader.ui;

import android.view.Menu;

public interface MenuProvider {
   public void inflateMenu(Menu menu);
  public boolean canShowMenu();
}
