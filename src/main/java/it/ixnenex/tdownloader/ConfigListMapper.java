/*
 * A single shared, stateless RxJava Function that returns its input list unchanged and only
 * narrows the element type from ? extends T to T through an unchecked cast.
 */
package it.ixnenex.tdownloader;

import io.reactivex.functions.Function;

import java.util.List;

public final class ConfigListMapper<T> implements Function<List<? extends T>, List<? extends T>> {

    public final static ConfigListMapper INSTANCE;

    @Override
    public final List<T> apply(List<? extends T> it) {
        return (List<T>)it;
    }

    private ConfigListMapper() {
    }

    static {
        ConfigListMapper mapper = new ConfigListMapper();
        INSTANCE = mapper;
    }
}
