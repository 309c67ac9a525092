package it.ixnenex.tdownloader.model;

/**
 * Evento con il livello di trim
 */
public class TrimEvent {

    /**
     * Trim level given at construction; no range check is applied.
     */
    int level;

    public TrimEvent(int level) {
        this.level = level;
    }

    public int getLevelTrim() {
        return level;
    }

    public void setLevelTrim(int level) {
        this.level = level;
    }
}
