package unnamed;

import android.graphics.Point;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finding and replacing in a text, as plain words or as regular expressions (where ^ and $ match
 * at every line), with or without telling upper and lower case apart.
 */
public final class SearchUtils {

    private SearchUtils() {
    }

    /**
     * The first non-empty match at or after from as (start, end); with wrap the first one
     * before it when none follows; null when there is none.
     */
    public static Point findNext(EditableText text, String query, int from, boolean caseSensitive, boolean regex,
                                 boolean wrap) {
        Matcher matcher = compile(query, caseSensitive, regex).matcher(text.toString());
        Point found = find(matcher, Math.max(0, Math.min(from, text.length())));
        return found == null && wrap ? find(matcher, 0) : found;
    }

    /** The last non-empty match inside from..to as (start, end), or null. */
    public static Point findLast(EditableText text, String query, int from, int to, boolean caseSensitive,
                                 boolean regex) {
        Matcher matcher = compile(query, caseSensitive, regex).matcher(text.toString());
        matcher.region(Math.max(0, from), Math.min(to, text.length()));
        Point last = null;
        while (matcher.find()) {
            if (matcher.end() > matcher.start()) {
                last = new Point(matcher.start(), matcher.end());
            }
        }
        return last;
    }

    /**
     * Replaces every match, expanding $1 and the like in a regular expression's replacement.
     * Gives the new text and the replacements, whose offsets are in the old text.
     */
    public static Pair<String, List<TextReplacement>> replaceAll(EditableText text, String query, String replacement,
                                                                 boolean caseSensitive, boolean regex) {
        String old = text.toString();
        Matcher matcher = compile(query, caseSensitive, regex).matcher(old);
        String expansion = regex ? replacement : Matcher.quoteReplacement(replacement);
        List<TextReplacement> replacements = new ArrayList<>();
        StringBuffer result = new StringBuffer();
        int lastEnd = 0;
        while (matcher.find()) {
            int before = result.length() + matcher.start() - lastEnd;
            matcher.appendReplacement(result, expansion);
            replacements.add(new TextReplacement(matcher.start(), matcher.group(), result.substring(before)));
            lastEnd = matcher.end();
        }
        matcher.appendTail(result);
        return new Pair<>(result.toString(), replacements);
    }

    private static Pattern compile(String query, boolean caseSensitive, boolean regex) {
        int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        return regex ? Pattern.compile(query, flags | Pattern.MULTILINE) : Pattern.compile(Pattern.quote(query), flags);
    }

    private static Point find(Matcher matcher, int from) {
        if (!matcher.find(from)) {
            return null;
        }
        do {
            if (matcher.end() > matcher.start()) {
                return new Point(matcher.start(), matcher.end());
            }
        } while (matcher.find());
        return null;
    }
}
