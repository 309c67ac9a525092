/*
 * Serializable progress marker passed to listeners; it stores nothing it is given.
 */
package it.ixnenex.auth.session;

import java.io.Serializable;

public class ProgressState implements Serializable {

    public ProgressState() {}

    public ProgressState(String text, int progress){}

    public void setProgress(int progress) {}
}
