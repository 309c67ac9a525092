// Stand-in for the Criteo Publisher SDK banner size.
package com.criteo.publisher.model;

public class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
