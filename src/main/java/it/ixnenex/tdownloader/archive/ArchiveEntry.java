/*
 * Abstract, serializable base for an entry shown in the archive lists, pairing display text with a
 * model object of type T.
 */
package it.ixnenex.tdownloader.archive;

import java.io.Serializable;

public abstract class ArchiveEntry<T> implements Serializable {

    /**
     * Values for kind; ArchiveItemActions compares kind with TYPE_FOLDER to pick which
     * bottom-sheet menu to build.
     */
    public static int TYPE_FILE = 1;
    public static int TYPE_FOLDER = 2;
    public static int TYPE_ROOT = 3;

    // Title of the items
    protected String title;

    protected String extra;

    // Subtitle of the items
    protected String subtitle;

    // Data source of the item
    protected String source;

    /**
     * Serialized along with the entry, so a non-null model must itself be Serializable or writing
     * the entry throws NotSerializableException.
     */
    protected T model;

    /**
     * Has no setter, so only subclasses set it; compared against the TYPE_ constants above.
     */
    protected int kind;

    private String description;

    public String getSource() {
        return source;
    }

    public T getModel() {
        return model;
    }

    public String getExtra() {
        return extra;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public int getKind() {
        return kind;
    }

    public String getDescription() {
        return description;
    }

    public void setModel(T model) {
        this.model = model;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
