package it.ixnenex.tdownloader.askreview;

import e.d.a.a.a;

/**
 * Returned by AskReviewAppViewController.T1. It adds nothing to its base class.
 */
class AskReviewDialogFlow extends a<Object> {

}
