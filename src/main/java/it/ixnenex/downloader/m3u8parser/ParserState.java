/*
 * Holds one mutable int, starting at 0, that callers read and overwrite through getValue and
 * setValue.
 */
package it.ixnenex.downloader.m3u8parser;

public class ParserState {

    private int state;


    public ParserState() {
        this.state = 0;
    }

    public int getValue() {
        return state;
    }


    public void setValue(int state) {
        this.state = state;
    }


}
