package unnamed;

/**
 * One replacement of a replace-all: oldText at offset (in the text before any replacement) became newText.
 */
public class TextReplacement {
    public final int offset;
    public final String oldText;
    public final String newText;

    public TextReplacement(int offset, String oldText, String newText) {
        this.offset = offset;
        this.oldText = oldText;
        this.newText = newText;
    }
}
