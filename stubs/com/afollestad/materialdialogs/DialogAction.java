// Replacement for material-dialogs' DialogAction (the served 0.9.x library is built on the old support library).
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
