/*
 * Callback from a result list's show-all row, asking to display every result for the given
 * account.
 */
package it.ixnenex.tdownloader.advancedsearch;

import it.ixnenex.tdownloader.archive.ArchiveGridView;
import it.ixnenex.auth.session.CloudServiceSession;

public interface ShowAllElementsListener extends ArchiveGridView {

    void showAllElements(CloudServiceSession account);
}
