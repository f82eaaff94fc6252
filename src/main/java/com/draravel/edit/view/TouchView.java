/*
 * Turns touch gestures, keys and input-method calls into cursor and selection changes on an
 * EditableText. It also draws the blinking cursor and the selection handles, and runs an action
 * mode that carries the edit commands. The gestureDetector records on down which handle a touch
 * began on. Taps place the cursor, double taps and long presses select a word, and scrolls drag a
 * handle. Each selection change comes back through onSelectionChanged, which recomputes the cursor
 * and handle coordinates, starts or ends the action mode and reports the selection to the input
 * method. Menus, shortcuts and input-method context actions all funnel into performEditAction by
 * the shared EDIT_* ids, and state is shared through public fields where -1 coordinates mean "not
 * placed".
 */
package com.draravel.edit.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.TextKeyListener;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import androidx.core.content.ContextCompat;
import androidx.core.view.ActionProvider;
import unnamed.AppConfig;
import unnamed.AppHelper;
import unnamed.R;
import unnamed.BaseEditView;
import unnamed.ClipboardHelper;
import unnamed.CursorListener;
import unnamed.DedentActions;
import unnamed.EditableText;
import unnamed.ErrorLogger;
import unnamed.IndentActions;
import unnamed.IndentSettings;
import androidx.core.view.MenuItemCompat;
import unnamed.PopupMenu2;
import unnamed.SelectionListener;
import unnamed.ThemeUtils;

/**
 * A touch-based editor surface that handles cursor placement, selection handles,
 * action modes, and IME interaction.
 */
public class TouchView extends BaseEditView implements SelectionListener {
    /**
     * Done action plus flags that keep the input method out of fullscreen and extract mode and
     * stop it from offering an enter action; onCreateInputConnection applies them only for
     * editable text.
     */
    private static final int IME_FLAGS = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN
            | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_ENTER_ACTION;

    // largest text the input method receives at once
    private static final int MAX_EXTRACT_LENGTH = 102400;

    /**
     * Item ids shared by both action-mode callbacks, the submenu, the IME context-menu mapping and
     * onKeyShortcut, all dispatched by performEditAction. EDIT_MORE only anchors the submenu, and
     * performEditAction's default case returns false for it.
     */
    private static final int MENU_GROUP = 0;
    private static final int EDIT_SELECTALL = 1;
    private static final int EDIT_CUT = 2;
    private static final int EDIT_COPY = 3;
    private static final int EDIT_PASTE = 4;
    private static final int EDIT_MORE = 5;
    private static final int EDIT_SHARE = 6;
    private static final int EDIT_INDENT = 7;
    private static final int EDIT_DEDENT = 8;
    private static final int EDIT_TRANSLATE = 9;
    private static final int EDIT_INPUT_METHOD = 10;

    /**
     * Hit-test rectangles that onDraw recomputes on every frame and resolveTouchRegion reads on
     * touch down. onDraw sets a hidden handle to (0,0,0,0); an empty Rect never contains a point,
     * so a hidden handle cannot be grabbed.
     */
    public final Rect centerHandleRect = new Rect();
    public final Rect leftHandleRect = new Rect();
    public final Rect rightHandleRect = new Rect();
    /**
     * Scratch rectangle reused by scrollToSelection for each requestRectangleOnScreen call, so no
     * rectangle is allocated per scroll.
     */
    public final Rect scrollRect = new Rect();

    /**
     * View coordinates of the collapsed cursor, taken from appConfig.getPointAt in
     * onSelectionChanged. A negative value means no cursor, and isCursorVisible then reports
     * false, which stops both drawing and blinking.
     */
    public float cursorX = -1f;
    public float cursorY = -1f;
    public float cursorWidth;
    /**
     * Last offsets handled by onSelectionChanged; a repeat notification with the same pair is
     * skipped. Setting -1 forces the next notification to be processed even when the offsets are
     * unchanged.
     */
    public int lastSelectionStart = -1;
    public int lastSelectionEnd = -1;
    /**
     * Start (left) and end (right) points of a range selection, written by onSelectionChanged,
     * selectWordAtEvent and handle drags. They are read for handle drawing, the floating toolbar
     * content rect, scrolling and cursorListener updates.
     */
    public float leftHandleX = -1f;
    public float leftHandleY = -1f;
    public float rightHandleX = -1f;
    public float rightHandleY = -1f;
    /**
     * Set when the input method reports it was shown, so the next onLayout (after the window
     * resizes for the keyboard) scrolls the cursor back into view. scrollToSelection clears it.
     */
    public boolean needsScrollToCursor = false;
    /**
     * Forces onSelectionChanged to recompute coordinates once after a configuration change, even
     * if the offsets did not change, because the on-screen positions may have moved.
     */
    public boolean configChanged = false;
    /**
     * Whether the middle handle is drawn under a collapsed cursor; handleHideRunnable resets it
     * 4000 ms after it is shown.
     */
    public boolean handleShown = false;
    /**
     * Handle on which the current gesture started, set in onDown and reset on up or cancel.
     * onScroll uses it to pick which handle to drag, and onSelectionChanged keeps CENTER so the
     * middle handle stays visible while it is dragged.
     */
    public TouchRegion touchRegion = TouchRegion.NONE;
    /**
     * Nesting depth of input-method batch edits. updateImeSelection stays silent while it is above
     * zero, so the IME hears about the selection only once, when the outermost batch ends.
     */
    public int batchEditCount = 0;
    public boolean editable = true;
    public boolean autoCap = false;
    /**
     * Read by onCreateInputConnection: "ON" enables autocorrect, "AGGRESSIVE" disables suggestions
     * and adds the visible-password variation, and any other value only disables suggestions.
     */
    public String autoCorrectMode = "OFF";
    /**
     * Last handle moved by a drag. Unlike touchRegion, it survives the finger lifting and lasts
     * until finishActionMode, so scrollToSelection keeps following that end of the selection.
     */
    public DraggedHandle draggedHandle = DraggedHandle.NONE;
    /**
     * When true, onDraw returns after the base drawing, so neither the cursor nor any handle is
     * painted and the handle rects keep their previous values.
     */
    public boolean handlesSuppressed = false;

    public Runnable handleHideRunnable;
    /**
     * Holds either a framework ActionMode (floating, API 23+) or an appcompat ActionMode, so
     * callers test the type with instanceof. Non-null means a range selection is active;
     * dismissSelection sets it back to null when the mode is destroyed.
     */
    public Object actionMode;
    public PopupMenu2 popupMenu;
    public ResultReceiver resultReceiver;
    public Paint cursorPaint;
    /**
     * Start of the blink phase. onDraw shows the cursor during the first 500 ms of each 1000 ms
     * period counted from this time, so resetting it in updateHandleState makes the cursor visible
     * right away after any change.
     */
    public long lastBlinkTime;
    /**
     * Null while the view is read-only (see setEditableEnabled), which turns off key handling in
     * onKeyDown and onKeyUp.
     */
    public TextKeyListener keyListener;

    public Drawable leftHandle, middleHandle, rightHandle;
    public CursorBlinker blinker;

    public IndentSettings indentSettings;

    public CursorListener cursorListener;

    /**
     * Intrinsic handle sizes cached once in initialize and used for hit rects, scroll rects,
     * measuring and the action-mode content rect.
     */
    public int leftHandleWidth, leftHandleHeight, middleHandleWidth, middleHandleHeight, rightHandleWidth, rightHandleHeight;

    public InputMethodManager inputMethodManager;

    /**
     * Every gesture first passes through onDown, which decides the touch region; the other
     * callbacks then act on that region. onTouchEvent feeds the detector only once editableText is
     * set.
     */
    public final GestureDetector gestureDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            touchRegion = TouchRegion.NONE;
            return selectWordAtEvent(event);
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true keeps the detector following the gesture, so scroll, long-press and
            // tap callbacks can fire later.
            touchRegion = resolveTouchRegion(event.getX(), event.getY());
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            touchRegion = TouchRegion.NONE;
            if (selectWordAtEvent(event)) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return;
            }
            float x = event.getX();
            float y = event.getY();
            int line = appConfig.getLineAt(TouchView.this, y);
            int offset = appConfig.getOffsetAt(TouchView.this, line, x);
            setCursor(offset);
            // Read-only text gets no middle handle, but the popup is still offered.
            if (!isEditable()) {
                updateHandleState(Boolean.FALSE);
            }
            ((ListView) LayoutInflater.from(getContext()).inflate(R.layout.context, null)
                    .findViewById(R.id.listView))
                    .setAdapter(new ArrayAdapter<>(getContext(), R.layout.context_item, R.id.text,
                            new String[]{"Select", "Paste", "Select All", "Input Method"}));
            // Entries are built per press, so Paste reflects the editable state and clipboard
            // contents at the moment of the press.
            List<PopupMenu2.Item> items = new ArrayList<>();
            if (isEditable() && hasClipboardText()) {
                items.add(new PopupMenu2.Item(R.string.paste) {
                    @Override
                    public void onClick() {
                        TouchView.this.performEditAction(EDIT_PASTE);
                    }
                });
            }
            items.add(new PopupMenu2.Item(R.string.select_all) {
                @Override
                public void onClick() {
                    SpannableStringBuilder text = TouchView.this.editableText;
                    if (text != null) {
                        TouchView.this.setSelectionRange(0, text.length());
                    }
                }
            });
            items.add(new PopupMenu2.Item(R.string.input_method) {
                @Override
                public void onClick() {
                    TouchView.this.performEditAction(EDIT_INPUT_METHOD);
                }
            });
            popupMenu = new PopupMenu2(getContext(), items);
            // The popup is placed in window coordinates, one line below the cursor point. For
            // example, a view at (0,100) with a point (40,200) and a line height of 30 gives
            // (40,330).
            int[] pos = new int[2];
            getLocationInWindow(pos);
            AppConfig.LinePoint point = appConfig.getPointAt(TouchView.this, offset);
            int popupX = Math.round(pos[0] + point.x);
            int popupY = Math.round(pos[1] + point.y + appConfig.getLineHeight());
            // Any failure to show the popup is logged, so the gesture callback does not throw; in
            // that case the haptic feedback is skipped.
            try {
                popupMenu.showAt(TouchView.this, Gravity.NO_GRAVITY, popupX, popupY);
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            } catch (Throwable e) {
                ErrorLogger.logError(e);
            }
        }

        @Override
        public boolean onScroll(MotionEvent down, MotionEvent event, float distanceX, float distanceY) {
            int length = editableText != null ? editableText.length() : 0;
            switch (touchRegion) {
                case LEFT: {
                    float x = event.getX();
                    float y = event.getY();
                    float lineY;
                    // The target line moves at most one line per event, measured from the handle
                    // rect whose top is the bottom of the current line. With a line height of 30,
                    // a rect top of 300 and a centre of 320, a y above 350 probes 315 (the next
                    // line), a y below 270 probes 255 (the previous line), and anything in between
                    // probes 285 (the same line).
                    if (y > leftHandleRect.centerY() + appConfig.getLineHeight()) {
                        lineY = leftHandleRect.top + appConfig.getLineHeight() / 2f;
                    } else if (y < leftHandleRect.top - appConfig.getLineHeight()) {
                        lineY = leftHandleRect.top - appConfig.getLineHeight() * 3f / 2f;
                    } else {
                        lineY = leftHandleRect.top - appConfig.getLineHeight() / 2f;
                    }
                    int line = appConfig.getLineAt(TouchView.this, lineY);
                    int offset = appConfig.getOffsetAt(TouchView.this, line, x);
                    int selectionStart = Selection.getSelectionStart(editableText);
                    int selectionEnd = Selection.getSelectionEnd(editableText);
                    // The left handle may not reach or pass the selection end, so the range never
                    // collapses, and an offset equal to the current start is ignored to avoid
                    // redundant updates.
                    if (offset != selectionStart && offset < selectionEnd && offset >= 0 && selectionEnd >= 0
                            && selectionEnd <= length) {
                        leftHandleX = appConfig.getCharX(TouchView.this, line, x);
                        leftHandleY = appConfig.getBaselineY(TouchView.this, line);
                        // Hides the middle handle and restarts the blink. The synchronous scroll
                        // runs before the selection is applied, so it follows the handle
                        // coordinates just stored.
                        updateHandleState(Boolean.FALSE);
                        scrollToSelection(true);
                        setSelectionRange(offset, selectionEnd);
                        if (cursorListener != null) {
                            cursorListener.onSelectionUpdate(leftHandleX, leftHandleY, rightHandleX, rightHandleY,
                                    appConfig.getLineHeight());
                        }
                        // Recorded after the move so that later scrolls, including the delayed
                        // ones from onSelectionChanged, keep the left end on screen.
                        draggedHandle = DraggedHandle.LEFT;
                    }
                    return true;
                }
                case CENTER: {
                    float x = event.getX();
                    // The probe point is shifted by the gap between the middle handle and the
                    // line, because the finger holds the handle below the text. For example, y=400
                    // with a handle height of 40 and a line height of 30 looks up the line at 390.
                    float y = event.getY() - middleHandleHeight + appConfig.getLineHeight();
                    int line = appConfig.getLineAt(TouchView.this, y);
                    int offset = appConfig.getOffsetAt(TouchView.this, line, x);
                    // An offset equal to the current end, or one outside 0..length, is ignored.
                    // Showing the handle again re-arms its 4000 ms hide timer for as long as the
                    // drag goes on.
                    if (offset != Selection.getSelectionEnd(editableText) && offset >= 0 && offset <= length) {
                        setCursor(offset);
                        updateHandleState(Boolean.TRUE);
                        scrollToSelection(true);
                    }
                    return true;
                }
                case RIGHT: {
                    float x = event.getX();
                    float y = event.getY();
                    float lineY;
                    // Mirrors the LEFT case: the target moves at most one line per event relative
                    // to the right handle's rect.
                    if (y > rightHandleRect.centerY() + appConfig.getLineHeight()) {
                        lineY = rightHandleRect.top + appConfig.getLineHeight() / 2f;
                    } else if (y < rightHandleRect.top - appConfig.getLineHeight()) {
                        lineY = rightHandleRect.top - appConfig.getLineHeight() * 3f / 2f;
                    } else {
                        lineY = rightHandleRect.top - appConfig.getLineHeight() / 2f;
                    }
                    int line = appConfig.getLineAt(TouchView.this, lineY);
                    int offset = appConfig.getOffsetAt(TouchView.this, line, x);
                    int selectionEnd = Selection.getSelectionEnd(editableText);
                    int selectionStart = Selection.getSelectionStart(editableText);
                    // The right handle must stay strictly after the selection start, so the range
                    // stays non-empty; an offset equal to the current end is ignored.
                    if (offset != selectionEnd && selectionStart < offset && selectionStart >= 0 && offset >= 0
                            && offset <= length) {
                        rightHandleX = appConfig.getCharX(TouchView.this, line, x);
                        rightHandleY = appConfig.getBaselineY(TouchView.this, line);
                        updateHandleState(Boolean.FALSE);
                        scrollToSelection(true);
                        setSelectionRange(selectionStart, offset);
                        if (cursorListener != null) {
                            cursorListener.onSelectionUpdate(leftHandleX, leftHandleY, rightHandleX, rightHandleY,
                                    appConfig.getLineHeight());
                        }
                        draggedHandle = DraggedHandle.RIGHT;
                    }
                    return true;
                }
                default:
                    return false;
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (touchRegion != TouchRegion.NONE) {
                return true;
            }
            touchRegion = TouchRegion.NONE;
            finishActionMode();
            if (!isEditable()) {
                return true;
            }
            // The IME is told about the click before showSoftInput. The resultReceiver later sets
            // needsScrollToCursor if the keyboard actually appears.
            notifyViewClicked(inputMethodManager);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(TouchView.this, 0, resultReceiver);
            }
            float x = event.getX();
            float y = event.getY();
            int line = appConfig.getLineAt(TouchView.this, y);
            int offset = appConfig.getOffsetAt(TouchView.this, line, x);
            setCursor(offset);
            updateHandleState(Boolean.TRUE);
            return true;
        }
    });

    public enum DraggedHandle {
        LEFT, RIGHT, NONE
    }

    public enum TouchRegion {
        LEFT, CENTER, RIGHT, NONE
    }

    /**
     * Drives blinking by invalidating the view every 500 ms while the cursor is visible; onDraw
     * decides from lastBlinkTime whether the cursor is on or off. The view is held weakly, so a
     * queued post does not keep a detached view alive, and the loop stops once the view is gone or
     * the cursor is hidden.
     */
    public static class CursorBlinker extends Handler implements Runnable {
        public final WeakReference<TouchView> viewRef;

        public CursorBlinker(TouchView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void run() {
            TouchView view = viewRef.get();
            if (view != null) {
                // Dropping queued copies first keeps at most one pending tick, however often run
                // or updateHandleState posts it.
                removeCallbacks(this);
                if (view.isCursorVisible()) {
                    view.invalidate();
                    postDelayed(this, 500);
                }
            }
        }
    }

    /**
     * Connection handed to the input method, built on BaseInputConnection in full-editor mode over
     * editableText. Every text read is capped at MAX_EXTRACT_LENGTH characters, and returns null
     * or a narrowed window when the text is larger.
     */
    public class EditorInputConnection extends BaseInputConnection {

        public EditorInputConnection() {
            super(TouchView.this, true);
            // A new connection starts with no open batch, so a batch left open by an earlier
            // connection cannot block selection updates.
            batchEditCount = 0;
        }

        @Override
        public boolean beginBatchEdit() {
            if (batchEditCount >= 0) {
                batchEditCount++;
                return true;
            }
            return false;
        }

        @Override
        public boolean clearMetaKeyStates(int states) {
            // Clears meta-key state on the shared TextKeyListener; an AbstractMethodError from the
            // listener is swallowed and the call still reports success.
            if (TouchView.this.editableText == null)
                return false;
            if (keyListener != null) {
                try {
                    keyListener.clearMetaKeyState(TouchView.this,
                            TouchView.this.editableText, states);
                } catch (AbstractMethodError e) {
                    // ignore
                }
            }

            return true;
        }

        @Override
        public boolean endBatchEdit() {
            // An end without a matching begin returns false. Closing the outermost batch sends the
            // final selection to the IME once, instead of once per edit inside the batch.
            if (batchEditCount > 0) {
                batchEditCount--;
                if (batchEditCount == 0) {
                    updateImeSelection();
                }
                return true;
            }
            return false;
        }

        @Override
        public Editable getEditable() {
            return TouchView.this.editableText;
        }

        @Override
        public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
            if (TouchView.this.editableText == null || request == null) {
                return null;
            }

            final int selectionStart = Selection.getSelectionStart(editableText);
            final int selectionEnd = Selection.getSelectionEnd(editableText);
            int textLength = TouchView.this.editableText.length();

            if (textLength <= MAX_EXTRACT_LENGTH) {
                ExtractedText et = new ExtractedText();
                et.startOffset = 0;
                et.selectionStart = selectionStart;
                et.selectionEnd = selectionEnd;
                // Monitor requests get subSequence and others get substring. partialStartOffset
                // and partialEndOffset of -1 tell the IME this is a full replacement rather than a
                // partial change.
                if ((request.flags & GET_EXTRACTED_TEXT_MONITOR) != 0) {
                    et.text = TouchView.this.editableText.subSequence(0, textLength);
                } else {
                    et.text = TouchView.this.editableText.substring(0, textLength);
                }
                et.partialEndOffset = -1;
                et.partialStartOffset = -1;
                return et;
            } else if (selectionStart >= 0 && selectionEnd >= selectionStart
                    && selectionEnd <= editableText.length()) {
                int startLine = TouchView.this.editableText.getLineForOffset(selectionStart);
                int endLine = TouchView.this.editableText.getLineForOffset(selectionEnd);
                int lineCount = TouchView.this.editableText.getLineCount();

                // try to send only part of text by line boundaries
                int startOffset = TouchView.this.editableText.getLineStart(startLine);
                // The end is one before the next line's start, that is, the end of the selection's
                // last line.
                int endOffset = endLine >= lineCount ? TouchView.this.editableText
                        .length()
                        : TouchView.this.editableText.getLineStart(endLine + 1) - 1;

                if (endOffset <= MAX_EXTRACT_LENGTH) {
                    ExtractedText et = new ExtractedText();
                    et.startOffset = 0;
                    et.selectionStart = selectionStart;
                    et.selectionEnd = selectionEnd;

                    if ((request.flags & GET_EXTRACTED_TEXT_MONITOR) != 0) {
                        et.text = TouchView.this.editableText.subSequence(0, endOffset);
                    } else {
                        et.text = TouchView.this.editableText.substring(0, endOffset);
                    }
                    et.partialEndOffset = -1;
                    et.partialStartOffset = -1;
                    return et;
                } else if (endOffset - startOffset <= MAX_EXTRACT_LENGTH) {
                    ExtractedText et = new ExtractedText();
                    et.startOffset = startOffset;
                    et.selectionStart = selectionStart - startOffset;
                    et.selectionEnd = selectionEnd - startOffset;

                    if ((request.flags & GET_EXTRACTED_TEXT_MONITOR) != 0) {
                        et.text = TouchView.this.editableText.subSequence(startOffset,
                                endOffset);
                    } else {
                        et.text = TouchView.this.editableText.substring(startOffset,
                                endOffset);
                    }
                    et.partialEndOffset = -1;
                    et.partialStartOffset = -1;

                    return et;
                }
            }

            return null;
        }

        @Override
        public CharSequence getTextAfterCursor(int n, int flags) {
            if (TouchView.this.editableText == null) {
                return null;
            }

            final int selectionStart = Selection.getSelectionStart(TouchView.this.editableText);
            final int selectionEnd = Selection.getSelectionEnd(TouchView.this.editableText);

            int cursorPosition = selectionStart > selectionEnd ? selectionStart : selectionEnd;
            cursorPosition = cursorPosition < 0 ? 0 : cursorPosition;
            if (cursorPosition + n > TouchView.this.editableText.length()) {
                n = TouchView.this.editableText.length() - cursorPosition;
            }

            if (n > MAX_EXTRACT_LENGTH) {
                return null;
            }
            if ((flags & GET_TEXT_WITH_STYLES) != 0) {
                return TouchView.this.editableText.subSequence(cursorPosition, cursorPosition + n);
            }
            return TextUtils.substring(TouchView.this.editableText, cursorPosition, cursorPosition + n);
        }

        @Override
        public CharSequence getTextBeforeCursor(int n, int flags) {
            if (TouchView.this.editableText == null) {
                return null;
            }

            final int selectionStart = Selection.getSelectionStart(TouchView.this.editableText);
            final int selectionEnd = Selection.getSelectionEnd(TouchView.this.editableText);

            int cursorPosition = selectionStart > selectionEnd ? selectionEnd : selectionStart;
            if (cursorPosition <= 0) {
                return "";
            }
            if (n > cursorPosition) {
                n = cursorPosition;
            }

            if (n > MAX_EXTRACT_LENGTH) {
                return null;
            }
            if ((flags & GET_TEXT_WITH_STYLES) != 0) {
                return TouchView.this.editableText.subSequence(cursorPosition - n, cursorPosition);
            }
            return TextUtils.substring(TouchView.this.editableText, cursorPosition - n, cursorPosition);
        }

        @Override
        public boolean performContextMenuAction(int id) {
            switch (id) {
                case android.R.id.selectAll:
                    TouchView.this.performEditAction(EDIT_SELECTALL);
                    return true;
                case android.R.id.cut:
                    TouchView.this.performEditAction(EDIT_CUT);
                    return true;
                case android.R.id.copy:
                    TouchView.this.performEditAction(EDIT_COPY);
                    return true;
                case android.R.id.paste:
                    if (hasClipboardText()) {
                        TouchView.this.performEditAction(EDIT_PASTE);
                    }
                    return true;
            }
            return false;
        }

        @Override
        public boolean setSelection(int start, int end) {
            if (TouchView.this.editableText == null)
                return false;
            return super.setSelection(start, end);
        }

    }

    /**
     * Supplies the "More" submenu of the support action mode. The submenu is rebuilt each time it
     * opens, so the enable states and the translate entry track the current selection and
     * installed packages. Every item routes to performEditAction.
     */
    public class SelectionSubMenuProvider extends ActionProvider {

        public SelectionSubMenuProvider(Context context) {
            super(context);
        }

        @Override
        public View onCreateActionView() {
            // Returning no action view with hasSubMenu true makes the item open the submenu filled
            // by onPrepareSubMenu.
            return null;
        }

        @Override
        public boolean hasSubMenu() {
            return true;
        }

        @Override
        public void onPrepareSubMenu(SubMenu subMenu) {
            subMenu.clear();
            // Icons with the l_ prefix are used on dark themes and d_ on light ones.
            boolean darkTheme = ThemeUtils.isDarkTheme(getContext());

            MenuItem share = subMenu.add(R.string.share);
            share.setIcon(getContext().getResources().getDrawable(darkTheme ? R.drawable.l_share : R.drawable.d_share));
            share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return TouchView.this.performEditAction(EDIT_SHARE);
                }
            });

            // The translate entry appears only when the translation package named here is
            // installed, which matches the package searched for by EDIT_TRANSLATE.
            if (AppHelper.isPackageInstalled(getContext(), "com.google.android.apps.translate")) {
                MenuItem translate = subMenu.add(R.string.translate);
                translate.setIcon(getContext().getResources().getDrawable(darkTheme ? R.drawable.l_translate : R.drawable.d_translate));
                translate.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return TouchView.this.performEditAction(EDIT_TRANSLATE);
                    }
                });
            }

            // Indent and dedent exist only for editable text. When not applicable they stay listed
            // but are disabled, with their icon dimmed to alpha 100 out of 255.
            if (isEditable()) {
                // for indent/dedent
                boolean enableIndent = IndentActions.canIndent(getEditableText());
                MenuItem indent = subMenu.add(R.string.indent);
                Drawable indentIcon = getContext().getResources().getDrawable(
                        darkTheme ? R.drawable.l_indent : R.drawable.d_indent);
                indentIcon.setAlpha(enableIndent ? 255 : 100);
                indent.setIcon(indentIcon);
                indent.setEnabled(enableIndent);
                indent.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return TouchView.this.performEditAction(EDIT_INDENT);
                    }
                });

                boolean enableDedent = DedentActions.canDedent(getEditableText());
                MenuItem dedent = subMenu.add(R.string.dedent);
                Drawable dedentIcon = getContext().getResources().getDrawable(
                        darkTheme ? R.drawable.l_dedent : R.drawable.d_dedent);
                dedentIcon.setAlpha(enableDedent ? 255 : 100);
                dedent.setEnabled(enableDedent);
                dedent.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return TouchView.this.performEditAction(EDIT_DEDENT);
                    }
                });
                dedent.setIcon(dedentIcon);
            }

            // for input method
            MenuItem input = subMenu.add(R.string.input_method);
            input.setIcon(getContext().getResources().getDrawable(
                    darkTheme ? R.drawable.l_input : R.drawable.d_input));
            input.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return TouchView.this.performEditAction(EDIT_INPUT_METHOD);
                }
            });
        }

    }

    // menu item callback
    public class SupportActionModeCallback implements androidx.appcompat.view.ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
            try {
                // "More" is consumed here because its actions come from the submenu, not from
                // performEditAction.
                if (item.getItemId() == EDIT_MORE) {
                    return true;
                }
                return TouchView.this.performEditAction(item.getItemId());
            } catch (Throwable e) {
                // Any failure, including running out of memory, is shown to the user and reported
                // as unhandled; an OutOfMemoryError first triggers a garbage collection request.
                if (e instanceof OutOfMemoryError) {
                    System.gc();
                }
                AppHelper.showError(getContext(), R.string.operation_failed, e, true);
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            // Destroying the mode, by finishActionMode or by the user, clears actionMode and
            // collapses or removes the selection.
            dismissSelection();
        }

        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            // The tag is the same one set by the floating callback, so either kind of mode can be
            // identified by it.
            mode.setTag("selection_mode");

            // A resource flag chooses between text labels and icon-only items. It is read again in
            // onPrepareActionMode to add SHOW_AS_ACTION_WITH_TEXT.
            if (getContext().getResources().getBoolean(R.bool.allowActionModeItemText)) {
                menu.add(MENU_GROUP, EDIT_SELECTALL, 0, " " + getContext().getString(R.string.select_all));
                menu.add(MENU_GROUP, EDIT_CUT, 0, " " + getContext().getString(R.string.cut));
                menu.add(MENU_GROUP, EDIT_COPY, 0, " " + getContext().getString(R.string.copy));
                menu.add(MENU_GROUP, EDIT_PASTE, 0, " " + getContext().getString(R.string.paste));
                menu.add(MENU_GROUP, EDIT_MORE, 0, " " + getContext().getString(R.string.more));
            } else {
                menu.add(MENU_GROUP, EDIT_SELECTALL, 0, R.string.select_all);
                menu.add(MENU_GROUP, EDIT_CUT, 0, R.string.cut);
                menu.add(MENU_GROUP, EDIT_COPY, 0, R.string.copy);
                menu.add(MENU_GROUP, EDIT_PASTE, 0, R.string.paste);
                menu.add(MENU_GROUP, EDIT_MORE, 0, R.string.more);
            }

            MenuItem submenuItem = menu.findItem(EDIT_MORE);
            if (submenuItem != null) {
                // Attaching the provider is what gives "More" its submenu.
                MenuItemCompat.setActionProvider(submenuItem, new SelectionSubMenuProvider(getContext()));
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            mode.setTitle(getContext().getResources().getBoolean(R.bool.allowActionModeTitle) ? getContext()
                    .getText(R.string.text_selection) : null);
            mode.setSubtitle(null);

            // just setup the icons for items
            boolean allowActionModeItemText = getContext().getResources()
                    .getBoolean(R.bool.allowActionModeItemText);
            int color = ThemeUtils.getColor(getContext(), R.attr.textColor2);

            int flag = allowActionModeItemText
                    ? (MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT)
                    : MenuItem.SHOW_AS_ACTION_ALWAYS;

            // Every item is forced into the bar and gets an icon tinted with textColor2 via
            // SRC_ATOP. Cut is hidden on read-only text, and Paste is hidden unless the text is
            // editable and the clipboard holds text.
            for (int i = 0, size = menu.size(); i < size; i++) {
                MenuItem item = menu.getItem(i);
                MenuItemCompat.setShowAsAction(item, flag);
                Drawable drawable = null;

                switch (item.getItemId()) {
                    case EDIT_SELECTALL:
                        drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_select_all_24dp);
                        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        item.setIcon(drawable);
                        break;
                    case EDIT_CUT:
                        drawable = ContextCompat.getDrawable(getContext(), androidx.appcompat.R.drawable.abc_ic_menu_cut_mtrl_alpha);
                        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        item.setIcon(drawable);
                        item.setVisible(isEditable());
                        break;
                    case EDIT_COPY:
                        drawable = ContextCompat.getDrawable(getContext(), androidx.appcompat.R.drawable.abc_ic_menu_copy_mtrl_am_alpha);
                        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        item.setIcon(drawable);
                        break;
                    case EDIT_PASTE:
                        drawable = ContextCompat.getDrawable(getContext(), androidx.appcompat.R.drawable.abc_ic_menu_paste_mtrl_am_alpha);
                        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        item.setIcon(drawable);
                        item.setVisible(hasClipboardText() && isEditable());
                        break;
                    case EDIT_MORE:
                        drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_overflow_24dp);
                        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        item.setIcon(drawable);
                        break;
                }
            }
            return true;
        }
    }

    // menu item callback
    public class SelectionActionModeCallback extends ActionMode.Callback2 {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            try {
                // Any failure is shown to the user and reported as unhandled, the same as the
                // support callback; an OutOfMemoryError first requests a garbage collection.
                return TouchView.this.performEditAction(item.getItemId());
            } catch (Throwable e) {
                if (e instanceof OutOfMemoryError) {
                    System.gc();
                }
                AppHelper.showError(getContext(), R.string.operation_failed, e, true);
            }
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTag("selection_mode");
            menu.add(MENU_GROUP, EDIT_SELECTALL, 0, R.string.select_all);
            menu.add(MENU_GROUP, EDIT_CUT, 0, R.string.cut);
            menu.add(MENU_GROUP, EDIT_COPY, 0, R.string.copy);
            menu.add(MENU_GROUP, EDIT_PASTE, 0, R.string.paste);

            // for share
            menu.add(MENU_GROUP, EDIT_SHARE, 0, R.string.share);

            // for translation
            menu.add(MENU_GROUP, EDIT_TRANSLATE, 0, R.string.translate);

            // for indent/dedent
            menu.add(MENU_GROUP, EDIT_INDENT, 0, R.string.indent);
            menu.add(MENU_GROUP, EDIT_DEDENT, 0, R.string.dedent);

            // for input method
            menu.add(MENU_GROUP, EDIT_INPUT_METHOD, 0, R.string.input_method);

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            dismissSelection();
        }

        /**
         * Re-evaluated whenever the mode is invalidated, so indent, dedent, translate, cut and
         * paste follow the current selection, installed packages, clipboard and read-only state.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(getContext().getResources().getBoolean(R.bool.allowActionModeTitle) ? getContext()
                    .getText(R.string.text_selection) : null);
            mode.setSubtitle(null);

            // just setup the enable state for items
            MenuItem item = menu.findItem(EDIT_INDENT);
            if (item != null) {
                item.setVisible(isEditable());
                item.setEnabled(IndentActions.canIndent(getEditableText()));
            }

            item = menu.findItem(EDIT_DEDENT);
            if (item != null) {
                item.setVisible(isEditable());
                item.setEnabled(DedentActions.canDedent(getEditableText()));
            }

            item = menu.findItem(EDIT_TRANSLATE);
            if (item != null) {
                item.setVisible(AppHelper.isPackageInstalled(getContext(), "com.google.android.apps.translate"));
            }

            item = menu.findItem(EDIT_CUT);
            if (item != null) {
                item.setVisible(isEditable());
            }

            item = menu.findItem(EDIT_PASTE);
            if (item != null) {
                item.setVisible(hasClipboardText() && isEditable());
            }
            return true;
        }

        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
            int[] pos = new int[2];
            getLocationInWindow(pos);
            int left = pos[0] + Math.round(leftHandleX);
            int top = pos[1] + Math.round(leftHandleY - rightHandleHeight * 0.2f);
            int right = pos[0] + Math.round(rightHandleX);
            int bottom = pos[1] + Math.round(rightHandleY + appConfig.getLineHeight() + rightHandleHeight * 0.3f);

            // While a handle is dragged, or when the selection lies outside the enclosing
            // ScrollView's visible band, bottom is pushed to Integer.MIN_VALUE so the rect ends up
            // inverted.
            if (touchRegion != TouchRegion.LEFT && touchRegion != TouchRegion.RIGHT) {
                View parent = findScrollParent(getParent());
                if (parent != null) {
                    parent.getLocationInWindow(pos);
                    if (bottom < pos[1] || top > pos[1] + parent.getHeight()) {
                        bottom = Integer.MIN_VALUE;
                    }
                }
            } else {
                bottom = Integer.MIN_VALUE;
            }
            outRect.set(left, top, right, bottom);
        }

        /**
         * Walks up the parent chain to the first ScrollView and returns null if there is none.
         */
        public final View findScrollParent(ViewParent viewParent) {
            if (viewParent == null)
                return null;
            if (viewParent instanceof ScrollView)
                return (ScrollView) viewParent;
            return findScrollParent(viewParent.getParent());
        }
    }

    public TouchView(Context context) {
        super(context);
        initialize();
    }

    /**
     * Makes the view focusable in touch mode so a tap can take focus and start input. It tints the
     * three handle drawables with the accent colour, caches their sizes and builds the cursor
     * paint. The cursor half-width is 1dp truncated to whole pixels but at least 1, so density
     * 2.75 gives 2 and the drawn cursor is 4 px wide.
     */
    private void initialize() {
        setFocusable(true);
        setClickable(true);
        setLongClickable(true);
        setFocusableInTouchMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setDefaultFocusHighlightEnabled(false);
        }
        int accentColor = ThemeUtils.getColor(getContext(), R.attr.colorAccent);
        middleHandle = getResources().getDrawable(R.drawable.text_select_handle_middle);
        PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY;
        middleHandle.setColorFilter(accentColor, mode);
        middleHandleWidth = middleHandle.getIntrinsicWidth();
        middleHandleHeight = middleHandle.getIntrinsicHeight();
        leftHandle = getResources().getDrawable(R.drawable.text_select_handle_left);
        leftHandle.setColorFilter(accentColor, mode);
        leftHandleWidth = leftHandle.getIntrinsicWidth();
        leftHandleHeight = leftHandle.getIntrinsicHeight();
        rightHandle = getResources().getDrawable(R.drawable.text_select_handle_right);
        rightHandle.setColorFilter(accentColor, mode);
        rightHandleWidth = rightHandle.getIntrinsicWidth();
        rightHandleHeight = rightHandle.getIntrinsicHeight();
        cursorPaint = new Paint();
        cursorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        cursorWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
                getResources().getDisplayMetrics());
        if (cursorWidth < 1f) {
            cursorWidth = 1f;
        }
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        resultReceiver = new ResultReceiver(getHandler()) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // A shown keyboard usually resizes the window; the flag lets the following
                // onLayout scroll the cursor back into view.
                if (InputMethodManager.RESULT_SHOWN == resultCode) {
                    needsScrollToCursor = true;
                }
            }
        };
        // A shared listener instance handles key events for editable text.
        keyListener = TextKeyListener.getInstance();
    }

    /**
     * The cursor counts as visible only if it has been placed, the view is visible and focused,
     * and the cursor's line lies within the scroll range reported by getScrollMin and
     * getScrollMax. This check gates drawing, blinking and the handle hide timer.
     */
    public final boolean isCursorVisible() {
        if (cursorX < 0 || cursorY < 0 || getVisibility() != View.VISIBLE || !isFocused()) {
            return false;
        }
        int cursorLine = appConfig.getLineAt(this, cursorY);
        return cursorLine >= getScrollMin() && cursorLine <= getScrollMax();
    }

    /**
     * Floating mode needs API 23+, an Activity context and a window that is not a dialog. From API
     * 24 the activity must also not be in multi-window mode.
     */
    public final boolean isFloatingActionModeSupported() {
        int api = Build.VERSION.SDK_INT;
        if (api < Build.VERSION_CODES.M) {
            return false;
        }
        if (!(getContext() instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) getContext();
        if (ThemeUtils.isDialogWindow(activity.getWindow())) {
            return false;
        }
        return api < Build.VERSION_CODES.N || !activity.isInMultiWindowMode();
    }

    public final boolean hasActiveActionMode() {
        return actionMode != null;
    }

    // View override
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configChanged = true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (isEditable()) {
            outAttrs.imeOptions = IME_FLAGS;
            if ("ON".equals(autoCorrectMode)) {
                outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            } else {
                outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                if ("AGGRESSIVE".equals(autoCorrectMode)) {
                    outAttrs.inputType |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                }
            }

            if (autoCap) {
                outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            }

            InputConnection ic = new EditorInputConnection();
            // With no selection spans these report -1.
            outAttrs.initialSelStart = Selection.getSelectionStart(editableText);
            outAttrs.initialSelEnd = Selection.getSelectionEnd(editableText);
            outAttrs.initialCapsMode = ic.getCursorCapsMode(0);
            return ic;
        }
        return null;
    }

    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (focused) {
            if (isEditable() && isCursorVisible()) {
                notifyViewClicked(inputMethodManager);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(this, 0, resultReceiver);
                }
            }
        } else {
            finishActionMode();
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }

        updateCursorBlink();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean done = false;

        if (keyCode == KeyEvent.KEYCODE_BACK && popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_ESCAPE && hasActiveActionMode()) {
            finishActionMode();
            return true;
        }

        try {
            done = KeyCommands.handleKeyDown(this, keyCode, event);
        } catch (Throwable e) {
            ErrorLogger.logError(e);
        }

        if (!done && keyListener != null) {
            try {
                done = keyListener.onKeyDown(this, editableText, keyCode, event);
            } catch (Throwable e) {
                ErrorLogger.logError(e);
            }
        }

        return done || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        if (KeyEvent.metaStateHasNoModifiers(event.getMetaState() & ~KeyEvent.META_CTRL_MASK)) {
            if (keyCode == KeyEvent.KEYCODE_A) {
                performEditAction(EDIT_SELECTALL);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_C) {
                performEditAction(EDIT_COPY);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_V) {
                if (isEditable()) {
                    performEditAction(EDIT_PASTE);
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_X) {
                if (isEditable()) {
                    performEditAction(EDIT_CUT);
                }
                return true;
            }

            // Before API 23 a Ctrl+Del with a collapsed cursor deletes back to the start found by
            // KeyCommands.findDeleteStart, on editable text only.
            if (keyCode == KeyEvent.KEYCODE_DEL && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (editableText != null && isEditable()) {
                    int start = Selection.getSelectionStart(editableText);
                    if (start == Selection.getSelectionEnd(editableText) && start >= 0
                            && start <= editableText.length()) {
                        int previous = KeyCommands.findDeleteStart(this, editableText, start);
                        // Deletes only when the computed start lies strictly before the cursor, so
                        // an out-of-range or unchanged result falls through to the default
                        // handling.
                        if (previous >= 0 && previous < start) {
                            editableText.delete(previous, start);
                            return true;
                        }
                    }
                }
            }
        }

        return super.onKeyShortcut(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean done = false;
        if (keyListener != null) {
            try {
                done = keyListener.onKeyUp(this, editableText, keyCode, event);
            } catch (Exception e) {
                // ignore
            }
        }

        return done || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // This is the first layout after the keyboard was shown, so the cursor is scrolled back
        // into view with the usual 200 ms delay.
        if (needsScrollToCursor) {
            scrollToSelection(false);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int heightSize = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        Point size = appConfig.measure(this, widthSize, heightSize);
        size.y += Math.round(rightHandleHeight * 0.3f);
        if (size.y > MEASURED_SIZE_MASK) {
            size.y = MEASURED_SIZE_MASK;
        }
        setMeasuredDimension(size.x, size.y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touchRegion = TouchRegion.NONE;

            invalidateActionModeRect();
        }

        if (editableText != null) {
            return gestureDetector.onTouchEvent(event);
        }
        return handled;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            updateHandleState(Boolean.FALSE);
        }
    }

    // View override end

    public final void notifyViewClicked(final InputMethodManager imm) {
        if (imm != null) {
            imm.viewClicked(this);
        }
    }

    public final void invalidateActionModeRect() {
        // Only the framework floating mode has a content rect, so a support action mode is left
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isFloatingActionModeSupported()) {
            if (actionMode instanceof ActionMode) {
                ((ActionMode) actionMode).invalidateContentRect();
            }
        }
    }

    public final void updateImeSelection() {
        // Reports the selection and composing region, which is -1 when there is none, to the IME.
        // Nothing is sent while a batch edit is open or without text.
        if (inputMethodManager != null && editableText != null && batchEditCount <= 0) {
            inputMethodManager.updateSelection(this,
                    Selection.getSelectionStart(editableText),
                    Selection.getSelectionEnd(editableText),
                    BaseInputConnection.getComposingSpanStart(editableText),
                    BaseInputConnection.getComposingSpanEnd(editableText));
        }
    }

    public boolean hasClipboardText() {
        return ClipboardHelper.hasText(getContext());
    }

    public void finishActionMode() {
        // Handles both kinds of mode; each callback's onDestroyActionMode then runs
        // dismissSelection, which clears actionMode. The dragged handle is reset even when no mode
        // was active.
        if (actionMode instanceof androidx.appcompat.view.ActionMode) {
            ((androidx.appcompat.view.ActionMode) actionMode).finish();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (actionMode instanceof ActionMode) {
                ((ActionMode) actionMode).finish();
            }
        }
        draggedHandle = DraggedHandle.NONE;
    }

    public void resetSelectionState() {
        // Marks the cursor and handles as unplaced, which hides them and stops blinking. It also
        // forces the next selection notification to be processed, tells the listener the cursor is
        // gone, hides the keyboard if it is attached here, and ends any selection mode.
        cursorX = -1f;
        cursorY = -1f;
        leftHandleX = -1f;
        leftHandleY = -1f;
        rightHandleX = -1f;
        rightHandleY = -1f;
        lastSelectionStart = -1;
        lastSelectionEnd = -1;
        if (cursorListener != null) {
            cursorListener.onCursorChanged(-1f, -1f, appConfig.getLineHeight());
        }

        if (inputMethodManager != null && inputMethodManager.isActive(this)) {
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        }

        finishActionMode();
    }

    public void dismissSelection() {
        // Editable text keeps a cursor at the old selection end, while read-only text loses its
        // selection entirely and its coordinates are reset.
        actionMode = null;

        if (isEditable()) {
            // restore the cursor from selection
            setCursor(Selection.getSelectionEnd(editableText));
        } else {
            if (editableText != null) {
                Selection.removeSelection(editableText);
            }
            resetSelectionState();
            invalidate();
        }
    }

    @Override
    public void onSelectionChanged(int start, int end) {
        if (editableText != null && (lastSelectionStart != start || lastSelectionEnd != end || configChanged)) {
            if (start == end) {
                finishActionMode();
                if (ErrorLogger.DEBUG) {
                    ErrorLogger.dumpState();
                }
                AppConfig.LinePoint point = appConfig.getPointAt(this, start);
                if (point != null) {
                    cursorX = point.x;
                    cursorY = point.y;
                    // Keeping CENTER while the middle handle is dragged keeps that handle shown.
                    // Any other region is cleared so a later scroll cannot drag a handle from a
                    // stale touch.
                    if (touchRegion != TouchRegion.CENTER) {
                        // clear the touch region state
                        touchRegion = TouchRegion.NONE;
                    }
                    // The handle is shown only while it is being dragged; a cursor placed any
                    // other way starts without it.
                    updateHandleState(touchRegion == TouchRegion.CENTER);
                    scrollToSelection(false);

                    if (cursorListener != null && isEditable()) {
                        cursorListener.onCursorChanged(cursorX, cursorY, appConfig.getLineHeight());
                    }
                }

                if (ErrorLogger.DEBUG) {
                    ErrorLogger.log("Touch View onSelectionChanged");
                }
            } else if (end > start) {
                AppConfig.LinePoint startPoint = appConfig.getPointAt(this, start);
                AppConfig.LinePoint endPoint = appConfig.getPointAt(this, end);
                if (startPoint == null || endPoint == null) {
                    return;
                }
                leftHandleX = startPoint.x;
                leftHandleY = startPoint.y;
                rightHandleX = endPoint.x;
                rightHandleY = endPoint.y;
                showActionMode();

                scrollToSelection(false);
            }

            lastSelectionStart = start;
            lastSelectionEnd = end;
            configChanged = false;
            updateImeSelection();
            invalidateActionModeRect();
        }
    }

    public final void showActionMode() {
        // Starts at most one mode, and only when hosted by an AppCompatActivity. The floating mode
        // is chosen when supported, the support bar otherwise, and for editable text the keyboard
        // is brought up with it. Focus, the hidden middle handle and the listener update are
        // applied even when a mode already exists, so they follow every range change.
        if (getContext() instanceof AppCompatActivity && actionMode == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isFloatingActionModeSupported()) {
                actionMode = ((AppCompatActivity) getContext())
                        .startActionMode(new SelectionActionModeCallback(),
                                ActionMode.TYPE_FLOATING);
            } else {
                actionMode = ((AppCompatActivity) getContext())
                        .startSupportActionMode(new SupportActionModeCallback());
            }

            if (isEditable()) {
                notifyViewClicked(inputMethodManager);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(this, 0, resultReceiver);
                }
            }
        }

        requestFocus();
        updateHandleState(Boolean.FALSE);
        if (cursorListener != null) {
            cursorListener.onSelectionUpdate(leftHandleX, leftHandleY, rightHandleX,
                    rightHandleY, appConfig.getLineHeight());
        }
    }

    @Override
    public void clearSelection() {
        lastSelectionStart = -1;
        lastSelectionEnd = -1;
        super.clearSelection();
    }

    public final TouchRegion resolveTouchRegion(float x, float y) {
        // The middle handle is tested first, and rects of hidden handles are empty, so only drawn
        // handles can match. Coordinates are rounded to whole pixels before the test.
        int ix = Math.round(x), iy = Math.round(y);
        if (centerHandleRect.contains(ix, iy)) {
            return TouchRegion.CENTER;
        } else if (leftHandleRect.contains(ix, iy)) {
            return TouchRegion.LEFT;
        } else if (rightHandleRect.contains(ix, iy)) {
            return TouchRegion.RIGHT;
        }
        return TouchRegion.NONE;
    }

    public EditableText getEditableText() {
        return editableText;
    }

    public void moveCursorToLine(int lineIndex) {
        // The line start goes through clampOffset before the cursor moves. An invalid line index
        // is reported to the user instead of thrown.
        if (editableText != null) {
            try {
                setCursor(clampOffset(editableText.getLineStart(lineIndex)));
            } catch (Exception e) {
                AppHelper.showError(getContext(), R.string.operation_failed, e, true);
            }
        }
    }

    public boolean isTouchOnHandle(float x, float y) {
        return resolveTouchRegion(x, y) != TouchRegion.NONE;
    }

    @Override
    public void getFocusedRect(Rect r) {
        int end = Selection.getSelectionEnd(editableText);
        if (end >= 0 && appConfig != null) {
            int start = Selection.getSelectionStart(editableText);
            if (start < 0 || start > end) {
                AppConfig.LinePoint point = appConfig.getPointAt(this, end);
                r.left = (int) point.x - 2;
                r.right = (int) point.x + 2;
                r.top = (int) point.y;
                r.bottom = (int) Math.ceil(point.y + appConfig.getLineHeight() + appConfig.getLineDescent());
            } else if (start == end) {
                AppConfig.LinePoint point = appConfig.getPointAt(this, end);
                r.left = (int) point.x - 2;
                r.right = (int) point.x + 2;
                r.top = (int) point.y;
                // the handle region is included
                r.bottom = (int) Math.ceil(point.y + appConfig.getLineHeight()
                        + appConfig.getLineDescent() + (handleShown ? middleHandleHeight : 0));
            } else {
                AppConfig.LinePoint startPoint = appConfig.getPointAt(this, start);
                AppConfig.LinePoint endPoint = appConfig.getPointAt(this, end);
                r.left = (int) Math.min(startPoint.x, endPoint.x);
                r.right = (int) Math.max(startPoint.x, endPoint.x);
                r.top = (int) startPoint.y;
                // the handle region is included
                r.bottom = (int) Math.ceil(endPoint.y + appConfig.getLineHeight()
                        + appConfig.getLineDescent() + rightHandleHeight);
            }
        } else {
            super.getFocusedRect(r);
        }
    }

    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditableText(EditableText text) {
        if (editableText != null) {
            editableText.unbindView(this);
        }

        super.setEditableText(text);
        editableText.bindView(this);

        resetSelectionState();
    }

    public final boolean performEditAction(int action) {
        // Single dispatcher for every edit command; it returns true when the action was handled.
        // Input-method selection works even without text. Cut and copy act only on a non-empty
        // range and always end selection mode. Unknown ids return false. Any exception is logged
        // and reported as false.
        try {
            // work with or without edit context/selection
            if (action == EDIT_INPUT_METHOD) {
                final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showInputMethodPicker();
                return true;
            }

            if (editableText == null) {
                return false;
            }

            switch (action) {
                case EDIT_SELECTALL:
                    setSelectionRange(0, editableText.length());
                    break;
                case EDIT_CUT: {
                    final int start = Selection.getSelectionStart(editableText);
                    final int end = Selection.getSelectionEnd(editableText);

                    if (start != end) {
                        ClipboardHelper.copyText(getContext(), editableText.substring(start, end));
                        editableText.replace(start, end, "", 0, 0);
                    }
                    finishActionMode();
                    return true;
                }
                case EDIT_COPY: {
                    final int start = Selection.getSelectionStart(editableText);
                    final int end = Selection.getSelectionEnd(editableText);

                    if (start != end) {
                        ClipboardHelper.copyText(getContext(), editableText.substring(start, end));
                    }
                    finishActionMode();
                    return true;
                }
                case EDIT_PASTE: {
                    final int start = Selection.getSelectionStart(editableText);
                    final int end = Selection.getSelectionEnd(editableText);
                    CharSequence text = ClipboardHelper.getText(getContext());
                    // Paste replaces the selection with the clipboard text, or inserts at a
                    // collapsed cursor. For example, a selection of 5..8 with clipboard text "abc"
                    // swaps those three chars.
                    editableText.replace(start, end, text, 0, text.length());
                    return true;
                }
                case EDIT_INDENT: {
                    // Indent and dedent use the settings given to setIndentSettings.
                    IndentActions.indent(getEditableText(), indentSettings);
                    return true;
                }
                case EDIT_DEDENT: {
                    DedentActions.dedent(getEditableText(), indentSettings);
                    return true;
                }
                case EDIT_SHARE: {
                    final int start = Selection.getSelectionStart(editableText);
                    final int end = Selection.getSelectionEnd(editableText);

                    if (start != end) {
                        try {
                            String text = editableText.substring(start, end);
                            // Sharing opens a chooser only when the context is an Activity;
                            // otherwise nothing happens and the action still reports handled.
                            if (getContext() instanceof Activity) {
                                Activity activity = (Activity) getContext();

                                Intent i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, text);

                                activity.startActivity(Intent.createChooser(i, activity.getText(R.string.share_via)));
                            }
                        } catch (Throwable e) {
                            // The cause, when present, is shown instead of the wrapper.
                            AppHelper.showError(getContext(), R.string.operation_failed,
                                    e.getCause() != null ? e.getCause() : e, true);
                        }
                    }

                    return true;
                }
                case EDIT_TRANSLATE: {
                    final int start = Selection.getSelectionStart(editableText);
                    final int end = Selection.getSelectionEnd(editableText);

                    if (start != end) {
                        try {
                            String text = editableText.substring(start, end);

                            Intent intent = new Intent();
                            intent.setType("text/plain");
                            // API 23+ uses the process-text action, and older versions fall back
                            // to a plain send.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                intent.setAction(Intent.ACTION_PROCESS_TEXT);
                                intent.putExtra(Intent.EXTRA_PROCESS_TEXT, text);
                            } else {
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }

                            // Only the first activity from the translation package named here is
                            // launched, explicitly by component. If no activity matches, nothing
                            // starts.
                            List<ResolveInfo> resInfos = getContext().getPackageManager().queryIntentActivities(intent, 0);
                            for (ResolveInfo info : resInfos) {
                                if (info.activityInfo.packageName.contains("com.google.android.apps.translate")) {
                                    intent.setComponent(new ComponentName(info.activityInfo.packageName,
                                            info.activityInfo.name));
                                    getContext().startActivity(intent);
                                    break;
                                }
                            }
                        } catch (Throwable e) {
                            AppHelper.showError(getContext(), R.string.operation_failed, e, true);
                        }
                    }
                    return true;
                }
                default:
                    return false;
            }

            return true;
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }

        return false;
    }

    /**
     * Lets outside code ask the floating toolbar to re-place itself after the content moved.
     */
    public void onActionModeRectChanged() {
        invalidateActionModeRect();
    }

    /**
     * Passing null leaves the handle state alone and only restarts or stops blinking.
     */
    public void updateCursorBlink() {
        updateHandleState(null);
    }

    public final void updateHandleState(Boolean show) {
        // A non-null argument sets the middle handle's visibility and redraws. When the handle is
        // shown with a visible cursor and no selection mode, the 4000 ms hide timer is re-armed,
        // and removing it first means repeated calls extend the timer rather than stack it.
        // Blinking always restarts from now while the cursor is visible: the first tick comes 500
        // ms later, and blinking stops otherwise.
        boolean isCursorVisible = isCursorVisible();

        if (show != null) {
            handleShown = show;

            // hide the handle after a period of time
            if (isCursorVisible && handleShown && !hasActiveActionMode()) {
                if (handleHideRunnable != null) {
                    removeCallbacks(handleHideRunnable);
                }

                if (handleHideRunnable == null) {
                    handleHideRunnable = new Runnable() {
                        @Override
                        public void run() {
                            handleShown = false;
                            invalidate();
                        }
                    };
                }
                postDelayed(handleHideRunnable, 4000);
            }

            invalidate();
        }

        if (isCursorVisible) {
            lastBlinkTime = SystemClock.uptimeMillis();
            if (blinker == null) {
                blinker = new CursorBlinker(this);
            }
            blinker.removeCallbacks(blinker);
            blinker.postAtTime(blinker, lastBlinkTime + 500);
        } else if (blinker != null) {
            blinker.removeCallbacks(blinker);
        }
    }

    public final void scrollToSelection(boolean immediate) {
        // Chooses what to keep on screen: the left handle while it is dragged, the right handle
        // while it is dragged or a range is active, and otherwise the cursor. The runnable reads
        // the fields when it runs, so a delayed run follows the latest positions.
        // needsScrollToCursor is cleared whether the scroll runs now or 200 ms later.
        if (!isFocused())
            requestFocus();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int padding = appConfig.getLineDescent();
                if (touchRegion == TouchRegion.LEFT || draggedHandle == DraggedHandle.LEFT) {
                    if (leftHandleX >= 0 && leftHandleY >= 0) {
                        // The rectangle covers the handle drawn to the left of the start point and
                        // its line, padded by the line descent and clamped to x=0.
                        int left = (int) leftHandleX - leftHandleWidth - padding;
                        if (left < 0)
                            left = 0;
                        scrollRect.set(left, (int) leftHandleY, (int) leftHandleX + padding,
                                (int) Math.ceil(leftHandleY + appConfig.getLineHeight() + padding + leftHandleHeight));
                        requestRectangleOnScreen(scrollRect);
                    }
                } else if (touchRegion == TouchRegion.RIGHT || draggedHandle == DraggedHandle.RIGHT || hasActiveActionMode()) {
                    if (rightHandleX >= 0 && rightHandleY >= 0) {
                        int left = (int) rightHandleX - padding;
                        if (left < 0)
                            left = 0;

                        scrollRect.set(left, (int) rightHandleY, (int) (rightHandleX + rightHandleWidth + padding),
                                (int) Math.ceil(rightHandleY + appConfig.getLineHeight() + padding + rightHandleHeight));
                        requestRectangleOnScreen(scrollRect);
                    }
                } else {
                    if (cursorX >= 0 && cursorY >= 0) {
                        // The horizontal extent runs from the cursor minus getCursorPadding to the
                        // cursor plus getTextWidth. Vertically it covers the line plus the middle
                        // handle when that is shown.
                        int left = Math.max((int) (cursorX - appConfig.getCursorPadding()), 0);
                        scrollRect.set(left, (int) cursorY, (int) (cursorX + appConfig.getTextWidth(TouchView.this)),
                                (int) Math.ceil(cursorY + appConfig.getLineHeight() + padding
                                        + (handleShown ? middleHandleHeight : 0)));
                        requestRectangleOnScreen(scrollRect);
                    }
                }
            }
        };

        if (immediate) {
            runnable.run();
        } else {
            postDelayed(runnable, 200);
        }
        needsScrollToCursor = false;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return isEditable();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (handlesSuppressed) {
            return;
        }

        if (hasActiveActionMode()) { // has selections
            // The left handle hangs below its line, reaching three quarters of its width left of
            // the start x and one quarter right: x=100 with width 40 spans 70..110. The right
            // handle is the mirror image.
            leftHandleRect.set(Math.round(leftHandleX - leftHandleWidth * 3f / 4),
                    Math.round(leftHandleY + appConfig.getLineHeight()),
                    Math.round(leftHandleX + leftHandleWidth / 4f),
                    Math.round(leftHandleY + appConfig.getLineHeight() + leftHandleHeight));

            rightHandleRect.set(Math.round(rightHandleX - rightHandleWidth / 4f),
                    Math.round(rightHandleY + appConfig.getLineHeight()),
                    Math.round(rightHandleX + rightHandleWidth * 3f / 4),
                    Math.round(rightHandleY + appConfig.getLineHeight() + rightHandleHeight));

            leftHandle.setBounds(leftHandleRect);
            leftHandle.draw(canvas);
            rightHandle.setBounds(rightHandleRect);
            rightHandle.draw(canvas);

            centerHandleRect.set(0, 0, 0, 0);
        } else {
            if (isEditable()) {
                if (isCursorVisible()) {
                    // The cursor is drawn in the first half of each second since lastBlinkTime.
                    // With lastBlinkTime 1000 and now 2700, the phase is 700, so this frame omits
                    // it.
                    long elapse = (SystemClock.uptimeMillis() - lastBlinkTime) % 1000;

                    if (elapse < 500) {
                        canvas.drawRect(cursorX - cursorWidth, cursorY,
                                cursorX + cursorWidth, cursorY + appConfig.getLineHeight(), cursorPaint);
                    }

                    if (handleShown) {
                        // The middle handle is centred horizontally on the cursor, with its top at
                        // the bottom of the cursor's line.
                        int left = Math.round(cursorX - middleHandleWidth / 2f);
                        int top = Math.round(cursorY + appConfig.getLineHeight());

                        centerHandleRect.set(left, top, left + middleHandleWidth, top + middleHandleHeight);
                        middleHandle.setBounds(centerHandleRect);
                        middleHandle.draw(canvas);
                    } else {
                        centerHandleRect.set(0, 0, 0, 0);
                    }
                }

                leftHandleRect.set(0, 0, 0, 0);
                rightHandleRect.set(0, 0, 0, 0);
            }
        }
    }

    /**
     * Asks appConfig for the word range at the touch point. It returns false when there is none,
     * so the long-press path falls back to placing the cursor. Both handles take the line's
     * baseline y from getBaselineY, and where floating mode is available the current mode is ended
     * before the new range is applied.
     */
    public final boolean selectWordAtEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        int line = appConfig.getLineAt(this, y);
        AppConfig.LineRange range = appConfig.getRangeAt(this, line, x);
        if (range == null) {
            return false;
        }

        float lineY = appConfig.getBaselineY(this, line);
        leftHandleX = range.startX;
        leftHandleY = lineY;
        rightHandleX = range.endX;
        rightHandleY = lineY;

        if (isFloatingActionModeSupported()) {
            finishActionMode();
        }

        setSelectionRange(range.startOffset, range.endOffset);
        return true;
    }

    /**
     * Always notifies listeners, even when applySelection rejects the range.
     */
    public void setSelectionRange(int start, int end) {
        applySelection(start, end, true);
    }

    public void applySelection(int start, int end, boolean notify) {
        // Only a range with 0 <= start <= end <= length is applied; otherwise the spans stay as
        // they were. Marking the start span intermediate means span watchers see a single
        // selection change, once the end span lands.
        if (editableText != null && start >= 0 && end >= 0 && end >= start && end <= editableText.length()) {
            editableText.setSpan(Selection.SELECTION_START, start, start, Spanned.SPAN_POINT_POINT | Spanned.SPAN_INTERMEDIATE);
            editableText.setSpan(Selection.SELECTION_END, end, end, Spanned.SPAN_POINT_POINT);
        }

        if (notify) {
            KeyCommands.notifySelectionChanged(editableText);
        }
    }

    public void setCursor(int offset) {
        setSelectionRange(offset, offset);
    }

    /**
     * Unlike applySelection, it skips rewriting spans whose offsets already match and marks both
     * spans intermediate. The notification is sent whether or not anything changed.
     */
    public void setSelectionQuiet(int start, int end) {
        final int oldStart = Selection.getSelectionStart(editableText);
        final int oldEnd = Selection.getSelectionEnd(editableText);
        if (oldStart != start || oldEnd != end) {
            if (editableText != null && start >= 0 && end >= 0 && end >= start && end <= editableText.length()) {
                editableText.setSpan(Selection.SELECTION_START, start, start, Spanned.SPAN_POINT_POINT | Spanned.SPAN_INTERMEDIATE);
                editableText.setSpan(Selection.SELECTION_END, end, end, Spanned.SPAN_POINT_POINT | Spanned.SPAN_INTERMEDIATE);
            }
        }

        KeyCommands.notifySelectionChanged(editableText);
    }

    /**
     * Input-type changes reach the keyboard only through restartInput, which makes it call
     * onCreateInputConnection again; the same applies to setEditableEnabled and
     * setAutoCorrectMode.
     */
    public void setAutoCap(boolean autoCap) {
        if (autoCap != this.autoCap) {
            this.autoCap = autoCap;
            if (inputMethodManager != null) {
                inputMethodManager.restartInput(this);
            }
        }
    }

    public void setIndentSettings(IndentSettings indentSettings) {
        this.indentSettings = indentSettings;
    }

    public void setCursorColor(int color) {
        cursorPaint.setColor(color);
    }

    /**
     * Switching to read-only drops the key listener, removes the selection and resets all cursor
     * state. In both directions the input connection is restarted, so a read-only view gets none.
     */
    public void setEditableEnabled(boolean editable) {
        if (editable != this.editable) {
            this.editable = editable;
            if (editable) {
                keyListener = TextKeyListener.getInstance();
            } else {
                keyListener = null;
                if (editableText != null) {
                    Selection.removeSelection(editableText);
                }
                resetSelectionState();
                invalidate();
            }
            if (inputMethodManager != null) {
                inputMethodManager.restartInput(this);
            }
        }
    }

    public void setCursorListener(CursorListener cursorListener) {
        this.cursorListener = cursorListener;
    }

    public void setAutoCorrectMode(String autoCorrectMode) {
        // Null or an unchanged mode is ignored, which avoids a needless input restart.
        if (autoCorrectMode != null && !autoCorrectMode.equals(this.autoCorrectMode)) {
            this.autoCorrectMode = autoCorrectMode;

            if (inputMethodManager != null) {
                inputMethodManager.restartInput(this);
            }
        }
    }

    /**
     * Redraws at once so the cursor and handles disappear or return immediately.
     */
    public void setHandlesSuppressed(boolean handlesSuppressed) {
        this.handlesSuppressed = handlesSuppressed;
        invalidate();
    }
}
