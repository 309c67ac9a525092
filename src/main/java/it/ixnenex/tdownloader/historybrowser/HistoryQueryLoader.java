/*
 * Background loader whose source is the repository's query for the entries of one day.
 */
package it.ixnenex.tdownloader.historybrowser;

import io.reactivex.Single;

import it.ixnenex.tdownloader.abstractclass.RxBackgroundLoader;

public class HistoryQueryLoader extends RxBackgroundLoader {

	private HistoryRepository repository;

	public HistoryQueryLoader(HistoryRepository repository) {
		this.repository = repository;
	}

	@Override
	protected Single createSource(Object... parameters) {
		// Parameters must be year, month and day, in that order and as Integers; fewer, or other
		// types, throw here.
		int year = (int)parameters[0];
		int month = (int)parameters[1];
		int day = (int)parameters[2];
		return repository.queryEntriesByDate(year, month, day);
	}
}
