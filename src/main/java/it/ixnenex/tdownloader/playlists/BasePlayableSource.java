/*
 * Base for playable sources that wrap one value of type T; asPlayable returns the object itself,
 * and subclasses supply the remaining PlayableSource methods.
 */
package it.ixnenex.tdownloader.playlists;

public abstract class BasePlayableSource<T> implements PlayableSource {

    protected T value;

    protected BasePlayableSource(T t) {
        this.value = t;
    }

    @Override
    public BasePlayableSource asPlayable() {
        return this;
    }

    public T getValue() {
        return this.value;
    }
}
