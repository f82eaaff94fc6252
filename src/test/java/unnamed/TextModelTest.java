/*
 * Checks three things: that EditableText's incremental line index matches one rebuilt from scratch
 * after many random edits, that TextLanguage picks its rules from the file name and marks the
 * expected ranges, and that a text given a language mode marks the changed lines again after each
 * edit. The two helpers turn span ranges back into the substrings they cover, so each expectation
 * reads as plain text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class TextModelTest {

    @Test
    public void theLineIndexFollowsEveryEdit() {
        EditableText text = new EditableText("one\ntwo\n\nthree", null);
        // A fixed seed makes the 300 edits repeat identically, so a failing run can be replayed
        // exactly.
        Random random = new Random(7);
        String[] pieces = {"", "x", "\n", "a\nb", "\n\n", "long line\n"};
        for (int i = 0; i < 300; i++) {
            int start = random.nextInt(text.length() + 1);
            // start may equal length, which gives an append; end is clipped to length, so an edit
            // removes 0 to 5 characters and may be a pure insertion.
            int end = Math.min(text.length(), start + random.nextInt(6));
            String piece = pieces[random.nextInt(pieces.length)];
            text.replace(start, end, piece, 0, piece.length());

            // A text built fresh from the same content is the reference that the edited one must
            // match.
            EditableText fresh = new EditableText(text.toString(), null);
            assertEquals(fresh.getLineCount(), text.getLineCount());
            // The bound is inclusive, so the start of the line after the last one is compared too.
            for (int line = 0; line <= fresh.getLineCount(); line++) {
                assertEquals(fresh.getLineStart(line), text.getLineStart(line));
            }
            for (int offset = 0; offset <= text.length(); offset++) {
                assertEquals(fresh.getLineForOffset(offset), text.getLineForOffset(offset));
            }
        }
    }

    @Test
    public void languagesFollowTheFileNameAndTheirRules() {
        // The "// no" inside quotes must stay one string span rather than start a comment, and a
        // .txt name gets no rules at all, so the same code yields nothing.
        assertEquals(List.of("int", "1", "\"// no\"", "// c"), covered("A.java", "int x = 1 + \"// no\"; // c"));
        assertEquals(List.of("def", "'''doc\n'''", "# c"), covered("a.py", "def f():\n  '''doc\n'''  # c"));
        // The apostrophe in it's sits in plain text between tags and must not open a string.
        assertEquals(List.of("<a", "href", "\"x\"", ">", "</a", ">"), covered("a.html", "<a href=\"x\">it's</a>"));
        assertEquals(List.of(), covered("notes.txt", "int x = 1; // c"));

        List<int[]> json = new TextLanguage(RuntimeEnvironment.getApplication(), "a.json", null)
                .parseSpans("{\"k\": \"v\", \"n\": true}");
        // There are four spans: the key k, the value v, the key n and true. The third entry of a
        // span is compared as its colour, so both keys must share one colour and differ from the
        // string value.
        assertEquals(4, json.size());
        assertNotEquals("a key is not coloured as a value", json.get(0)[2], json.get(1)[2]);
        assertEquals(json.get(0)[2], json.get(2)[2]);
    }

    @Test
    public void anEditColoursItsLinesAgain() {
        TextLanguage java = new TextLanguage(RuntimeEnvironment.getApplication(), "A.java", null);
        String content = "int a;\nb = 1;\n/* x */ c";
        EditableText text = new EditableText(content, java.parseSpans(content));
        text.setLanguageMode(java);
        // Inserting "// " at offset 7, the start of the second line, turns that line into a line
        // comment; the third line now starts at 17, which puts its closing star at 22.
        text.replace(7, 7, "// ", 0, 3);
        assertEquals(List.of("int", "// b = 1;", "/* x */"), spans(text));
        // Deleting that star leaves the block comment unclosed, so it runs to the end and takes in
        // c; putting the star back restores the first result.
        text.replace(22, 23, "", 0, 0);
        assertEquals(List.of("int", "// b = 1;", "/* x / c"), spans(text));
        text.replace(22, 22, "*", 0, 1);
        assertEquals(List.of("int", "// b = 1;", "/* x */"), spans(text));
    }

    private static List<String> covered(String name, String content) {
        List<String> covered = new ArrayList<>();
        for (int[] span : new TextLanguage(RuntimeEnvironment.getApplication(), name, null).parseSpans(content)) {
            covered.add(content.substring(span[0], span[1]));
        }
        return covered;
    }

    private static List<String> spans(EditableText text) {
        List<String> covered = new ArrayList<>();
        EditableText.SyntaxSpan[] spans = text.getSpans(0, text.length(), EditableText.SyntaxSpan.class);
        // Spans are sorted by start, so the list does not depend on the order in which getSpans
        // returns them.
        java.util.Arrays.sort(spans, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        for (EditableText.SyntaxSpan span : spans) {
            covered.add(text.substring(text.getSpanStart(span), text.getSpanEnd(span)));
        }
        return covered;
    }
}
