package unnamed;

import java.util.List;

/**
 * The syntax highlighting of one language.
 */
public interface LanguageMode {
    /** The coloured ranges of the text, in order: each entry is {start, end, colour}. */
    List<int[]> parseSpans(String text);

    /** The language's name: the extension that chose it; null for plain text. */
    String getName();
}
