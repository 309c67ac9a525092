package it.ixnenex.tdownloader.advancedsearch;

import e.d.a.a.a;

/**
 * Declares no members. All its behaviour comes from its superclass, typed with Object.
 */
class GenericSearchPresenter extends a<Object> {
}
