package it.ixnenex.tdownloader.referral;

import e.d.a.a.a;

/**
 * Adds no members. It only fixes the type parameter of a to Object.
 */
class ReferralObjectBase extends a<Object> {
}
