package app.solvotor.terindah;

/**
 * One track of a playlist, from the players' four parallel string arrays.
 */
public class AudioItem {

    /** The type of a live stream, whose tags are not read. */
    static final String TYPE_STREAM = "stream";

    public final String title;
    /** The file or URL of the track. */
    public final String path;
    public final String description;
    /** "file" or "stream". */
    public final String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }

    /**
     * An exact, case-sensitive match; a null type counts as not a stream.
     */
    boolean isStream() {
        return TYPE_STREAM.equals(type);
    }
}
