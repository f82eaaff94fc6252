/*
 * Picks one regex for the file's extension and turns its matches into coloured spans. parseSpans
 * scans left to right, and each match yields one span for its first non-empty group. Because a
 * match consumes its text, a "//" inside a string that has already started, or a keyword inside a
 * comment, is never coloured on its own.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Syntax highlighting chosen by the file's extension: comments, strings, keywords, numbers and
 * names (tags, attributes, keys, variables, headings) of the common languages; nothing for
 * plain text. Each language is one pattern whose groups are these five kinds, in this order.
 */
public class TextLanguage implements LanguageMode {

    /**
     * A lookahead that can never match. It fills a kind the language lacks, so the group numbers
     * stay 1 to 5.
     */
    private static final String NONE = "(?!)";
    /**
     * The \z branch lets an unclosed block comment run to the end of the text, so a comment still
     * being typed colours everything after it.
     */
    private static final String C_COMMENT = "//.*|/\\*[\\s\\S]*?(?:\\*/|\\z)";
    private static final String BLOCK_COMMENT = "/\\*[\\s\\S]*?(?:\\*/|\\z)";
    /**
     * The lookbehind stops a # that follows a word character or $ (as in $# or a#b) from starting
     * a comment.
     */
    private static final String HASH_COMMENT = "(?<![\\w$])#.*";
    /**
     * The closing quote is optional and newlines are excluded, so an unclosed string ends at the
     * line end. The \\. branch consumes escaped quotes.
     */
    private static final String STRING = "\"(?:[^\"\\\\\\n]|\\\\.)*+\"?|'(?:[^'\\\\\\n]|\\\\.)*+'?";
    /**
     * Takes hex, or decimal with a fraction and exponent, plus one suffix. For example, "1.5e3f"
     * is a single match.
     */
    private static final String NUMBER = "\\b(?:0[xX][0-9a-fA-F]+|\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)[fFdDlLuU]?\\b";

    /**
     * words() puts \b on both sides, so "double" still matches although "do" is listed first: "do"
     * fails the closing \b and the regex moves on to the next alternative.
     */
    private static final String C_KEYWORDS = "abstract|auto|bool|boolean|break|byte|case|catch|char|class|const|continue"
            + "|default|delete|do|double|else|enum|extends|extern|false|final|finally|float|for|fun|func|goto|if"
            + "|implements|import|include|inline|instanceof|int|interface|internal|let|long|namespace|new|null|nullptr"
            + "|object|operator|override|package|private|protected|public|return|short|signed|sizeof|static|struct"
            + "|super|switch|synchronized|template|this|throw|throws|true|try|typedef|typename|union|unsigned|using"
            + "|val|var|virtual|void|volatile|when|while";
    private static final String JS_KEYWORDS = "async|await|break|case|catch|class|const|continue|debugger|default"
            + "|delete|do|else|export|extends|false|finally|for|from|function|if|import|in|instanceof|interface|let"
            + "|new|null|of|return|static|super|switch|this|throw|true|try|type|typeof|undefined|var|void|while"
            + "|yield";
    private static final String PY_KEYWORDS = "False|None|True|and|as|assert|async|await|break|class|continue|def"
            + "|del|elif|else|except|finally|for|from|global|if|import|in|is|lambda|nonlocal|not|or|pass|raise"
            + "|return|self|try|while|with|yield";
    private static final String SH_KEYWORDS = "case|do|done|elif|else|esac|exit|export|fi|for|function|if|in|local"
            + "|return|select|then|until|while";

    /** The colours of the five kinds on a light and on a dark background. */
    private static final int[] LIGHT = {0xFF8C8C8C, 0xFF067D17, 0xFF0033B3, 0xFF1750EB, 0xFF871094};
    /**
     * Indexed by group number minus one: comment, string, keyword, number, name.
     */
    private static final int[] DARK = {0xFF808080, 0xFF6A8759, 0xFFCC7832, 0xFF6897BB, 0xFF9876AA};

    private final Pattern pattern;
    private final int[] colors;
    private final String name;

    /** The language of the file name, or the one named by mode (an extension) when it is given. */
    public TextLanguage(Context context, String fileName, String mode) {
        String extension = mode != null ? mode : AppHelper.getExtension(fileName);
        pattern = patternOf(extension);
        // A null name means plain text with no highlighting.
        name = pattern == null ? null : extension;
        // The theme is read once, so a theme change needs a new instance.
        colors = ThemeUtils.isDarkTheme(context) ? DARK : LIGHT;
    }

    @Override
    public List<int[]> parseSpans(String text) {
        List<int[]> spans = new ArrayList<>();
        if (pattern == null) {
            return spans;
        }
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            for (int group = 1; group <= 5; group++) {
                // The check on end against start skips groups that matched nothing, and the break
                // keeps only the first kind.
                if (matcher.start(group) >= 0 && matcher.end(group) > matcher.start(group)) {
                    // Each span is {start, end, colour}.
                    spans.add(new int[]{matcher.start(group), matcher.end(group), colors[group - 1]});
                    break;
                }
            }
        }
        return spans;
    }

    private static Pattern patternOf(String extension) {
        // Extensions are compared exactly as given, so "JAVA" falls to the default and gets no
        // highlighting.
        switch (extension) {
            case "java": case "c": case "h": case "cc": case "cpp": case "cxx": case "hpp": case "cs": case "kt":
            case "kts": case "go": case "rs": case "swift": case "scala": case "dart": case "groovy": case "gradle":
            case "m":
                // The name group takes annotations such as @Override and directive words such as
                // "# include".
                return compile(C_COMMENT, STRING, words(C_KEYWORDS), NUMBER, "@\\w+|#\\s*\\w+");
            case "js": case "mjs": case "jsx": case "ts": case "tsx":
                // Template literals do not exclude newlines, so they may span lines.
                return compile(C_COMMENT, STRING + "|`(?:[^`\\\\]|\\\\.)*+`?", words(JS_KEYWORDS), NUMBER, NONE);
            case "py": case "pyw":
                // Triple quotes come before STRING so that """ is not read as an empty string
                // followed by a quote.
                return compile(HASH_COMMENT, "\"\"\"[\\s\\S]*?(?:\"\"\"|\\z)|'''[\\s\\S]*?(?:'''|\\z)|" + STRING,
                        words(PY_KEYWORDS), NUMBER, "@[\\w.]+");
            case "xml": case "html": case "htm": case "xhtml": case "svg": case "plist":
                // Only quoted values right after = count as strings. Tag openings and closings
                // take the keyword colour, and attribute names before = take the name colour.
                return compile("<!--[\\s\\S]*?(?:-->|\\z)", "(?<==)\"[^\"\\n]*\"?|(?<==)'[^'\\n]*'?",
                        "<[!?/]?[\\w:.-]+|[/?]?>", NONE, "[\\w:.-]+(?==)");
            case "json":
                // A string followed by a colon fails the lookahead in group 2 and is caught by
                // group 5 as a key. In "a": 1, "a" gets the name colour and 1 the number colour.
                return compile(NONE, "\"(?:[^\"\\\\\\n]|\\\\.)*+\"(?!\\s*:)", words("true|false|null"),
                        "-?" + NUMBER, "\"(?:[^\"\\\\\\n]|\\\\.)*+\"");
            case "css": case "scss": case "less":
                // Hex colours like #fff and sizes like 12px take the number colour, and property
                // names before a colon take the name colour.
                return compile(BLOCK_COMMENT, STRING, "@[\\w-]+|!important",
                        "#[0-9a-fA-F]{3,8}\\b|-?\\b\\d+(?:\\.\\d+)?(?:px|em|rem|%|vh|vw|pt|s|ms|deg)?", "[\\w-]+(?=\\s*:)");
            case "sh": case "bash": case "zsh":
                // The name group matches variables such as $HOME, ${x} and $@.
                return compile(HASH_COMMENT, STRING, words(SH_KEYWORDS), NUMBER, "\\$\\{?[\\w@#?*!-]+\\}?");
            case "md": case "markdown":
                // (?m:) lets ^ match at each line start, so a heading on any line is found. Bold,
                // emphasis and links take the number and name colours.
                return compile(NONE, "```[\\s\\S]*?(?:```|\\z)|`[^`\\n]+`", "(?m:^#{1,6}\\s.*)",
                        "\\*\\*[^*\\n]+\\*\\*|\\*[^*\\s][^*\\n]*\\*", "\\[[^\\]\\n]*\\]\\([^)\\n]*\\)");
            default:
                return null;
        }
    }

    private static String words(String words) {
        return "\\b(?:" + words + ")\\b";
    }

    private static Pattern compile(String comment, String string, String keyword, String number, String name) {
        // The group numbers come from this order. Every sub-pattern uses only (?:) groups; a
        // capturing one would shift the numbers parseSpans reads.
        return Pattern.compile("(" + comment + ")|(" + string + ")|(" + keyword + ")|(" + number + ")|(" + name + ")");
    }

    @Override
    public String getName() {
        return name;
    }
}
