package com.draravel.edit.view;

import android.text.Selection;
import android.view.KeyEvent;

import unnamed.AppConfig;
import unnamed.EditableText;
import unnamed.IndentActions;

/**
 * The editor's own keys, run before the text key listener: the arrows, Home, End, Page Up and
 * Page Down move the cursor by characters and rows (with Shift they move the nearer end of the
 * selection in that direction), and Tab inserts one level of indentation.
 */
public final class KeyCommands {

    private KeyCommands() {
    }

    public static boolean handleKeyDown(TouchView view, int keyCode, KeyEvent event) {
        EditableText text = view.getEditableText();
        AppConfig layout = view.appConfig;
        if (text == null || layout == null || Selection.getSelectionStart(text) < 0) {
            return false;
        }
        int start = Math.min(Selection.getSelectionStart(text), Selection.getSelectionEnd(text));
        int end = Math.max(Selection.getSelectionStart(text), Selection.getSelectionEnd(text));
        boolean shift = event.isShiftPressed();
        boolean backward = keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_MOVE_HOME || keyCode == KeyEvent.KEYCODE_PAGE_UP;
        int from = backward ? start : end;
        int row = layout.getRowForOffset(from);
        int page = Math.max(1, Math.round(layout.visibleLineCount));
        int target;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                target = start != end && !shift ? start : Math.max(0, from - 1);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                target = start != end && !shift ? end : Math.min(text.length(), from + 1);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                target = moveRows(view, from, row, -1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                target = moveRows(view, from, row, 1);
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
                target = moveRows(view, from, row, -page);
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                target = moveRows(view, from, row, page);
                break;
            case KeyEvent.KEYCODE_MOVE_HOME:
                target = layout.getRowStart(row);
                break;
            case KeyEvent.KEYCODE_MOVE_END:
                target = Math.min(text.length(), layout.getRowEnd(row));
                break;
            case KeyEvent.KEYCODE_TAB:
                if (!view.isEditable()) {
                    return false;
                }
                String indent = IndentActions.getIndent(view.getContext());
                text.replace(start, end, indent, 0, indent.length());
                view.setCursor(start + indent.length());
                return true;
            default:
                return false;
        }
        if (shift) {
            view.setSelectionRange(backward ? target : start, backward ? end : target);
        } else {
            view.setCursor(target);
        }
        return true;
    }

    /** The start of the word or the run of other characters before the cursor, after any spaces. */
    public static int findDeleteStart(TouchView view, EditableText text, int cursor) {
        int start = cursor;
        while (start > 0 && Character.isWhitespace(text.charAt(start - 1))) {
            start--;
        }
        boolean word = start > 0 && Character.isLetterOrDigit(text.charAt(start - 1));
        while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))
                && Character.isLetterOrDigit(text.charAt(start - 1)) == word) {
            start--;
        }
        return start;
    }

    public static void notifySelectionChanged(EditableText text) {
        if (text != null) {
            text.notifySelectionChanged();
        }
    }

    /** The offset rows away at the same x; the start or end of the text past its first or last row. */
    private static int moveRows(TouchView view, int offset, int row, int rows) {
        AppConfig layout = view.appConfig;
        int target = row + rows;
        if (target < 0) {
            return 0;
        }
        if (target >= layout.getLineCount()) {
            return view.getEditableText().length();
        }
        AppConfig.LinePoint point = layout.getPointAt(view, offset);
        return layout.getOffsetAt(view, target, point == null ? 0 : point.x);
    }
}
