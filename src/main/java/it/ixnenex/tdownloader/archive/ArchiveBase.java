package it.ixnenex.tdownloader.archive;

import e.d.a.a.a;

/**
 * Declares no members of its own; everything comes from the superclass.
 */
public class ArchiveBase extends a {
}
