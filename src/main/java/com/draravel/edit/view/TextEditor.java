/*
 * Hosts a scrollable text editor: a vertical ScrollView wrapping a horizontal row of line-number
 * gutter, divider and a horizontal scroller, whose frame stacks the content view, an overlay and
 * the touch view. The shared layout object in textLayout receives the visible line range on every
 * size change, scroll and draw, and the gutter, overlay and touch view read it. The editor draws
 * its own fast-scroll and horizontal thumbs and intercepts touches that land on the vertical
 * thumb. It listens to the EditableText: text changes become undo commands on commandStack, and
 * selection changes end the current action mode. Find/replace runs through an action mode
 * callback, and replace-all runs on a background task.
 */
package com.draravel.edit.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.MessageFormat;
import java.util.List;
import java.util.regex.Pattern;

import androidx.appcompat.view.ActionMode;
import unnamed.AppConfig;
import unnamed.AppHelper;
import unnamed.R;
import unnamed.CommandStackListener;
import unnamed.DragDetector;
import androidx.core.content.ContextCompat;
import unnamed.EditableText;
import unnamed.EditorCallbacks;
import unnamed.ErrorLogger;
import unnamed.GutterView;
import unnamed.IndentSettings;
import unnamed.LanguageMode;
import androidx.core.view.MenuItemCompat;
import unnamed.OverlayView;
import unnamed.PlainTextLayout;
import unnamed.ReplaceAllCommand;
import unnamed.ReplaceAllTask;
import unnamed.SearchUtils;
import unnamed.SelectionListener;
import unnamed.TextChangeCommand;
import unnamed.TextChangeListener;
import unnamed.TextContentView;
import unnamed.TextReplacement;
import unnamed.ThemeColors;
import unnamed.ThemeProvider;
import unnamed.ThemeUtils;
import unnamed.WordWrapTextLayout;

public class TextEditor extends ScrollView implements TextChangeListener,
		SelectionListener, HorizontalScroller.ScrollListener {
	public TextContentView contentView;
	public OverlayView overlay;
	public TouchView touchView;
	/**
	 * Current document; set by setText and null until then, so callers check it before reading
	 * offsets.
	 */
	public EditableText text;

	/**
	 * Layout strategy shared with gutter, touch view and overlay; setWordWrap swaps it for a
	 * wrapping or plain instance and hands the new one to all three.
	 */
	public AppConfig textLayout;
	/**
	 * Number of text lines that fit in the viewport height, recomputed on size change and on every
	 * draw.
	 */
	public float visibleLineCount = 1.0f;

	public GutterView gutter;
	public View divider;

	public Drawable thumbDrawable;
	public Drawable thumbPressedDrawable;
	/**
	 * NONE means hidden, DEFAULT shown and idle, PRESSED means the user is dragging the thumb.
	 */
	public TouchState verticalState = TouchState.NONE;

	/**
	 * Both thumb drawables are placed with the pressed drawable's intrinsic size.
	 */
	public int thumbWidth;
	public int thumbHeight;

	public HorizontalScroller horizontalScroller;
	public Drawable horizontalThumbDrawable;
	/**
	 * Last drawn horizontal thumb bounds, reset to empty while the thumb is hidden.
	 */
	public Rect horizontalThumbRect = new Rect();
	public TouchState horizontalState = TouchState.NONE;

	/**
	 * scrollbarHeight comes from the horizontal thumb drawable; minThumbWidth is 20dp in pixels.
	 */
	public int scrollbarHeight, minThumbWidth;
	public DragDetector dragDetector;

	public ActionMode actionMode;

	/**
	 * Last touch position and the absolute movement summed along each axis since ACTION_DOWN, used
	 * to decide whether a gesture is a vertical scroll.
	 */
	public float lastY, lastX, verticalDistance, horizontalDistance;

	/**
	 * Undo stack fed by onTextChanged and replace-all; cleared whenever a new document is set.
	 */
	public final IndentSettings commandStack = new IndentSettings(this);
	/**
	 * Set on each ACTION_DOWN from the drag detector; while true, moves are left to the children.
	 */
	public boolean touchBlocked;

	/**
	 * Bounds in scrolled content coordinates (top includes scrollY), which is why the hit test
	 * adds getScrollY to the touch y.
	 */
	public Rect verticalThumbRect = new Rect();

	public TextEditor(Context context) {
		super(context);
		initViews();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Viewport height minus the touch view's vertical padding, divided by the per-line height
		// including spacing.
		visibleLineCount = (h - touchView.getPaddingBottom() - touchView
				.getPaddingTop())
				/ (textLayout.getLineHeight() + textLayout.getLineSpacing());
		// Repaint is requested because a new height can change the last visible line.
		updateVisibleLines(getScrollY(), true);
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// t is the new scrollY, so the range follows the scroll.
		updateVisibleLines(t, true);

		// Skipped while dragging, because showVerticalThumb resets the state to DEFAULT and would
		// end the drag.
		if (verticalState != TouchState.PRESSED && isScrollable()) {
			showVerticalThumb();
		}

		if (touchView != null) {
			// The selection toolbar's anchor moved on screen with the scroll.
			touchView.onActionModeRectChanged();
		}
	}

	/**
	 * Visible range is the first line at scrollY plus the rounded line count, plus one for a
	 * partly shown line, capped at the line count. With visibleLineCount 49 and a first line of 100 it
	 * covers 100..150.
	 */
	public final void updateVisibleLines(float scrollY, boolean repaint) {
		// Maps the pixel offset scrollY to the index of the first line drawn there.
		int startLine = textLayout.getLineAt(touchView, scrollY);

		int total = textLayout.getLineCount();
		int endLine = Math.round(visibleLineCount) + startLine + 1;

		if (endLine > total) {
			endLine = total;
		}

		// The layout keeps the fractional count as well as the integer range.
		textLayout.setVisibleLineCount(visibleLineCount);
		updateVisibleRange(startLine, endLine, repaint);
	}

	/**
	 * Stores the range on the shared layout and repaints overlay, gutter and cursor only when the
	 * range really changed, so repeated calls with the same range cost nothing.
	 */
	public final void updateVisibleRange(int start, int end, boolean repaint) {
		int oldStart = textLayout.getFirstVisibleLine();
		int oldEnd = textLayout.getLastVisibleLine();

		textLayout.setFirstVisibleLine(start);
		textLayout.setLastVisibleLine(end);

		if (repaint && (oldStart != start || oldEnd != end)) {
			overlay.invalidate();
			gutter.invalidate();
			touchView.updateCursorBlink();
		}
	}

	/**
	 * Created once and reused so that removeCallbacks can cancel a pending hide when the thumb is
	 * shown again.
	 */
	public Runnable hideVerticalThumbTask;

	/**
	 * Shows the vertical thumb, hides the horizontal one, and restarts a 2000 ms hide timer on
	 * each call, so continuous scrolling keeps it visible.
	 */
	public final void showVerticalThumb() {
		if (hideVerticalThumbTask != null) {
			removeCallbacks(hideVerticalThumbTask);
		}

		verticalState = TouchState.DEFAULT;
		horizontalState = TouchState.NONE;
		if (hideVerticalThumbTask == null) {
			hideVerticalThumbTask = new Runnable() {
				@Override
				public void run() {
					// Hides only if still idle; a thumb pressed in the meantime stays shown.
					if (verticalState == TouchState.DEFAULT) {
						verticalState = TouchState.NONE;
						invalidate();
					}
				}
			};
		}
		postDelayed(hideVerticalThumbTask, 2000);

		invalidate();
	}

	public Runnable hideHorizontalThumbTask;

	/**
	 * Horizontal counterpart of showVerticalThumb with a shorter 500 ms timeout; it hides the
	 * vertical thumb.
	 */
	public final void showHorizontalThumb() {
		if (hideHorizontalThumbTask != null) {
			removeCallbacks(hideHorizontalThumbTask);
		}

		horizontalState = TouchState.DEFAULT;
		verticalState = TouchState.NONE;
		if (hideHorizontalThumbTask == null) {
			hideHorizontalThumbTask = new Runnable() {
				@Override
				public void run() {
					if (horizontalState == TouchState.DEFAULT) {
						horizontalState = TouchState.NONE;
						invalidate();
					}
				}
			};
		}
		postDelayed(hideHorizontalThumbTask, 500);

		invalidate();
	}

	/**
	 * True when the child plus this view's padding is taller than the viewport, e.g. height 800
	 * with a child of 1000 and no padding.
	 */
	public final boolean isScrollable() {
		View view = getChildAt(0);
		if (view != null) {
			int childHeight = view.getHeight();
			return getHeight() < childHeight + getPaddingTop()
					+ getPaddingBottom();
		} else {
			return false;
		}
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		// Recomputed on every draw so visibleLineCount follows the current height and line metrics.
		visibleLineCount = (getHeight() - touchView.getPaddingBottom() - touchView
				.getPaddingTop())
				/ (textLayout.getLineHeight() + textLayout.getLineSpacing());

		// No repaint request here because a draw is already in progress.
		updateVisibleLines(getScrollY(), false);

		super.dispatchDraw(canvas);
		drawThumbs(canvas);
	}

	/**
	 * Places the thumbs in content coordinates: both tops are offset by scrollY so they stay fixed
	 * on screen while the ScrollView canvas is scrolled.
	 */
	public final void drawThumbs(Canvas canvas) {
		// Vertical scroll thumb
		if (verticalState == TouchState.DEFAULT
				|| verticalState == TouchState.PRESSED) {
			int left = getWidth() - thumbWidth;
			int scrollY = getScrollY();
			int height = touchView.getHeight();
			int screenHeight = getHeight();

			float percentage;
			if (height <= screenHeight) {
				percentage = 0;
			} else {
				// Fraction of the scroll range used; with touch view 3000, screen 1000 and scrollY
				// 1000 this is 0.5.
				percentage = (float) scrollY / (height - screenHeight);
			}

			// With thumbHeight 100 the example gives top = 1000 + 900 * 0.5 = 1450.
			int top = Math.round(scrollY + (screenHeight - thumbHeight)
					* percentage);

			// Keeps the thumb from running below the visible bottom edge.
			if (top + thumbHeight > scrollY + screenHeight) {
				top = scrollY + screenHeight - thumbHeight;
			}

			verticalThumbRect.set(left, top, left + thumbWidth, top
					+ thumbHeight);

			if (verticalState == TouchState.DEFAULT) {
				thumbDrawable.setBounds(verticalThumbRect);
				thumbDrawable.draw(canvas);
			} else {
				thumbPressedDrawable.setBounds(verticalThumbRect);
				thumbPressedDrawable.draw(canvas);
			}
		} else {
			verticalThumbRect.set(0, 0, 0, 0);
		}

		// Horizontal scroll thumb
		if (horizontalState == TouchState.DEFAULT) {
			// The bar sits along the bottom edge of the visible area.
			int top = getScrollY() + getHeight() - scrollbarHeight;
			int scrollX = horizontalScroller.getScrollX();
			int contentWidth = touchView.getWidth();

			int screenLeft = horizontalScroller.getLeft();
			int screenWidth = getWidth() - screenLeft;

			// Proportional width: a 600 px viewport over 1200 px of content gives a 300 px thumb,
			// raised to minThumbWidth when smaller.
			int width = screenWidth * screenWidth / contentWidth;
			if (width < minThumbWidth) {
				width = minThumbWidth;
			}
			// Scroll fraction mapped into the viewport: scrollX 600 of 1200 on 600 px gives
			// screenLeft + 300.
			int horizontalLeft = screenLeft
					+ Math.round((float) scrollX / contentWidth * screenWidth);
			// Clamps the thumb to the right edge, which matters when minThumbWidth enlarged it.
			if (horizontalLeft + width > screenLeft + screenWidth) {
				horizontalLeft = screenLeft + screenWidth - width;
			}
			horizontalThumbRect.set(horizontalLeft, top, horizontalLeft + width,
					top + scrollbarHeight);
			horizontalThumbDrawable.setBounds(horizontalThumbRect);
			horizontalThumbDrawable.draw(canvas);
		} else {
			horizontalThumbRect.set(0, 0, 0, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new gesture starts with zero accumulated distance.
			verticalDistance = 0;
			horizontalDistance = 0;

			lastX = e.getX();
			lastY = e.getY();

			if (dragDetector != null) {
				// The drag detector decides from raw screen coordinates whether this gesture
				// belongs to it.
				touchBlocked = dragDetector.interceptsTouch(e.getRawX(), e.getRawY());
			}

			// Rect is in content coordinates, hence the scrollY added to the touch y.
			if (verticalThumbRect.contains(Math.round(lastX),
					Math.round(lastY + getScrollY()))) {
				verticalState = TouchState.PRESSED;
				invalidate();
				if (getContext() instanceof EditorCallbacks) {
					((EditorCallbacks) getContext()).onFastScrollStart();
				}
				// Not intercepted, so the ScrollView does not start its own scroll; later moves
				// still arrive here and drive the thumb.
				return false;
			}

			break;
		case MotionEvent.ACTION_MOVE:
			float x = e.getX();
			float y = e.getY();

			horizontalDistance += Math.abs(x - lastX);
			verticalDistance += Math.abs(y - lastY);
			lastX = x;
			lastY = y;

			if (verticalState == TouchState.PRESSED) {
				// Maps finger y to a scroll fraction capped at 1: height 1000, thumb 100 and y 450
				// give 0.5.
				float percentage = Math.min(y
						/ (getHeight() - thumbHeight), 1);

				// The fraction scales the scroll range; with the touch view at 3000 the example
				// scrolls to 1000.
				int position = Math
						.round(percentage
								* (touchView.getHeight() - getHeight()));
				scrollTo(getScrollX(), position);
				return false;
			}

			if (verticalDistance == 0) {
				// No vertical movement yet.
				return false;
			}

			if (touchBlocked) {
				// Let the children handle the event.
				return false;
			}

			if (horizontalDistance > verticalDistance) {
				// Let the children handle the event.
				return false;
			}
		// A move that passed the checks above falls through to here; its state is not PRESSED, so
		// it reaches super, which may take the gesture as a vertical scroll.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Ending a thumb drag restarts the hide timer and tells the host activity the fast
			// scroll is over; returning true keeps this event from the children.
			if (verticalState == TouchState.PRESSED) {
				showVerticalThumb();
				if (getContext() instanceof EditorCallbacks) {
					((EditorCallbacks) getContext()).onFastScrollEnd();
				}
				return true;
			}
		}

		return super.onInterceptTouchEvent(e);
	}

	/**
	 * Scrolling is done by moving the cursor to the line in the touch view.
	 */
	public void scrollToLine(int line) {
		touchView.moveCursorToLine(line);
	}

	/**
	 * State of a scroll thumb.
	 */
	public enum TouchState {
		DEFAULT, PRESSED, NONE;
	}

	/**
	 * Builds the view tree once; order matters because setWordWrap hands the new layout to gutter,
	 * touch view and overlay, and applyPreferences needs that layout, so both run only after every
	 * view exists.
	 */
	public final void initViews() {
		setFillViewport(true);
		setSmoothScrollingEnabled(true);
		setVerticalScrollBarEnabled(false);
		setWillNotDraw(false);

		int colorAccent = ThemeUtils.getColor(getContext(), R.attr.colorAccent);
		// Vertical scroll bar image
		thumbDrawable = getResources().getDrawable(
				R.drawable.fastscroll_default);
		// All thumbs are tinted with the theme accent color.
		thumbDrawable.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);

		thumbPressedDrawable = getResources().getDrawable(
				R.drawable.fastscroll_pressed);
		thumbPressedDrawable.setColorFilter(colorAccent,
				PorterDuff.Mode.SRC_ATOP);

		horizontalThumbDrawable = getResources().getDrawable(
				R.drawable.scrollbar_horizontal);
		horizontalThumbDrawable.setColorFilter(colorAccent,
				PorterDuff.Mode.SRC_ATOP);

		thumbWidth = thumbPressedDrawable.getIntrinsicWidth();
		thumbHeight = thumbPressedDrawable.getIntrinsicHeight();

		scrollbarHeight = horizontalThumbDrawable.getIntrinsicHeight();

		// 20dp in pixels, e.g. 40 at density 2.
		minThumbWidth = Math
				.round(20 * getResources().getDisplayMetrics().density);

		// A container, used to horizontal scrolling
		LinearLayout container = new LinearLayout(getContext());
		container.setWillNotDraw(true);
		container.setOrientation(LinearLayout.HORIZONTAL);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		container.setLayoutParams(params);
		addView(container);

		// Gutter for line number
		gutter = new GutterView(getContext());
		params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		gutter.setLayoutParams(params);
		gutter.setPadding(ThemeUtils.dpToPx(getResources(), 2), ThemeUtils
				.dpToPx(getResources(), 5), ThemeUtils
				.dpToPx(getResources(), 2), ThemeUtils
				.dpToPx(getResources(), 5));
		container.addView(gutter);

		// A divider line between Gutter and Content
		divider = new View(getContext());
		params = new LinearLayout.LayoutParams(ThemeUtils.dpToPx(getResources(), 1),
				ViewGroup.LayoutParams.MATCH_PARENT);
		divider.setLayoutParams(params);
		container.addView(divider);

		// Horizontally scrolling view for the content.
		horizontalScroller = new HorizontalScroller(getContext());
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		horizontalScroller.setLayoutParams(params);
		horizontalScroller.setPadding(0, 0, 0, 0);
		horizontalScroller.setFillViewport(true);
		horizontalScroller.setScrollListener(this);
		container.addView(horizontalScroller);

		// A container, used with OverLayView to do painting stuff
		FrameLayout contentContainer = new FrameLayout(getContext());
		contentContainer.setWillNotDraw(true);
		params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		contentContainer.setLayoutParams(params);

		horizontalScroller.addView(contentContainer);

		// Content View
		contentView = new TextContentView(getContext());
		params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(params);
		contentView.setPadding(0, ThemeUtils
				.dpToPx(getResources(), 5), 0, ThemeUtils
				.dpToPx(getResources(), 5));

		contentView.setHighlightColor(ThemeUtils.getColor(getContext(),
				R.attr.highlightColor));
		contentView.setSelectionColor(ThemeUtils.getColor(getContext(),
				R.attr.selectionColor));
		contentContainer.addView(contentView);

		// Overlay view
		overlay = new OverlayView(getContext());
		params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		overlay.setLayoutParams(params);
		overlay.setPadding(ThemeUtils.dpToPx(getResources(), 5), ThemeUtils
				.dpToPx(getResources(), 5), ThemeUtils
				.dpToPx(getResources(), 5), ThemeUtils
				.dpToPx(getResources(), 5));

		contentContainer.addView(overlay);

		// Touch view
		touchView = new TouchView(getContext());
		params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		touchView.setLayoutParams(params);
		touchView.setPadding(ThemeUtils.dpToPx(getResources(), 5), ThemeUtils
				.dpToPx(getResources(), 5), ThemeUtils
				.dpToPx(getResources(), 5), ThemeUtils
				.dpToPx(getResources(), 5));
		touchView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Escape ends the action mode when one is open and consumes the key.
				if (keyCode == KeyEvent.KEYCODE_ESCAPE && actionMode != null) {
					actionMode.finish();
					return true;
				}
				return false;
			}
		});
		touchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Losing focus ends any open action mode.
				if (!hasFocus && actionMode != null) {
					actionMode.finish();
				}
			}
		});

		touchView.setIndentSettings(commandStack);
		contentContainer.addView(touchView);

		// The content view is notified of cursor moves.
		touchView.setCursorListener(contentView);

		// One drag detector is shared by this view and the horizontal scroller for intercept
		// decisions.
		dragDetector = new DragDetector(this, horizontalScroller, touchView);
		horizontalScroller.setDragDetector(dragDetector);


		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		// No refresh because no document is set yet; the layout's text and style are applied
		// later.
		setWordWrap(pref.getBoolean("lineWrap", false), false);
		setGutterVisible(pref.getBoolean("lineNumbers", true));

		// Needed here because setWordWrap skips applyPreferences when no previous layout existed.
		applyPreferences(false);
	}

	/**
	 * Applies theme colors and the font preferences to the editor views.
	 *
	 * @param reloadContent whether the text is refreshed afterwards
	 */
	public void applyPreferences(boolean reloadContent) {
		ThemeColors themeColors = ThemeProvider.getColors(getContext());

		int textColor = themeColors.getTextColor();
		int gutterColor = ThemeUtils.getColor(getContext(),
				R.attr.gutterColor);
		int dividerColor = ThemeUtils.getColor(getContext(),
				R.attr.dividerColor);

		divider.setBackgroundColor(dividerColor);

		touchView.setCursorColor(ThemeUtils.getColor(getContext(),
				R.attr.colorAccent));

		int windowBackground = ThemeUtils.getColor(getContext(),
				android.R.attr.windowBackground);
		// When the theme background equals the window background the content stays transparent and
		// the window shows through.
		if (windowBackground == themeColors.getBackgroundColor()) {
			contentView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			contentView.setBackgroundColor(themeColors.getBackgroundColor());
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

		// Unknown font types keep Typeface.DEFAULT.
		String fontType = pref.getString("fontType", "FONT_NORMAL");
		Typeface typeface = Typeface.DEFAULT;

		if ("FONT_MONOSPACE".equals(fontType)) {
			typeface = Typeface.MONOSPACE;
		} else if ("FONT_SANS_SERIF".equals(fontType)) {
			typeface = Typeface.SANS_SERIF;
		} else if ("FONT_SERIF".equals(fontType)) {
			typeface = Typeface.SERIF;
		} else if ("FONT_EXTERNAL".equals(fontType)) {
			String path = pref.getString("fontPath", null);
			if (path != null) {
				try {
					// Any failure loading the external font is logged and the current typeface is
					// kept.
					Typeface external = Typeface.createFromFile(path);
					if (external != null) {
						typeface = external;
					}
				} catch (Throwable error) {
					ErrorLogger.log(
								"Error when parsing external font: "
										+ error.getMessage());
				}
			}
		}

		int fontSize = pref.getInt("fontSize", 16);

		// Applies typeface, size, colors and spacing to the layout; line height from here feeds
		// visibleLineCount and the highlights.
		textLayout.applyStyle(typeface, fontSize, textColor, gutterColor,
				pref.getInt("lineSpacing",2), getResources()
						.getDisplayMetrics());

		if (reloadContent && text != null) {
			text.refresh();
		}

		// Resets the touch view's selection state after the style change.
		touchView.resetSelectionState();
	}

	public boolean hasClipboardText() {
		return touchView.hasClipboardText();
	}

	public boolean isEditable() {
		return touchView.isEditable();
	}

	@Override
	public void onSelectionChanged(int start, int end) {
		// Any reported selection change ends the open action mode.
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	@Override
	public void onHorizontalScroll(int left, int top, int oldLeft, int oldTop) {
		if (horizontalState != TouchState.PRESSED) {
			showHorizontalThumb();
		}
		if (touchView != null) {
			touchView.onActionModeRectChanged();
		}
	}

	/**
	 * Requires a non-null document; detaches listeners from the previous one, attaches to the new
	 * one, passes it to layout and views, and clears the undo stack so old commands cannot apply
	 * to the new text.
	 */
	public void setText(EditableText text) {
		boolean changed = this.text != null;
		if (this.text != null) {
			this.text.removeTextChangeListener(this);
			this.text.removeSelectionListener(this);
		}

		this.text = text;
		this.text.addTextChangeListener(this);
		this.text.addSelectionListener(this);

		textLayout.setText(text);

		touchView.setEditableText(this.text);
		overlay.setEditableText(this.text);
		gutter.setEditableText(this.text);

		commandStack.clear();

		// A refresh is only needed when an earlier document was replaced.
		if (changed) {
			this.text.refresh();
		}
	}

	public EditableText getText() {
		return text;
	}

	@Override
	public void onTextChanged(int offset, String oldStr, String newStr) {
		if (text != null) {
			// Identical old and new strings, compared null-aware, record no undo step.
			if (!TextUtils.equals(oldStr, newStr)) {
				commandStack.push(new TextChangeCommand(offset, oldStr, newStr));
			}
		}
	}

	public IndentSettings getCommandStack() {
		return commandStack;
	}

	public boolean isWordWrap() {
		return textLayout != null && textLayout.isWordWrap();
	}

	public void setWordWrap(boolean wrap, boolean refresh) {
		AppConfig old = textLayout;
		// Read first: applyPreferences ends a selection's action mode, which collapses it.
		final int selectionStart = Selection.getSelectionStart(text);
		final int selectionEnd = Selection.getSelectionEnd(text);
		// A fresh layout instance each time; the old one is kept only to know whether this is the
		// first call.
		textLayout = wrap ? new WordWrapTextLayout() : new PlainTextLayout();

		gutter.setLayout(textLayout);
		touchView.setLayout(textLayout);
		overlay.setLayout(textLayout);

		// old is null only during initViews, before preferences have been applied.
		if (old != null) {
			// Reset the text on the new layout and re-apply preferences.
			textLayout.setText(text);
			applyPreferences(false);
		}

		if (refresh && text != null) {
			text.refresh();
			// Use select to reset the cursor position.
			touchView.post(new Runnable() {
				@Override
				public void run() {
					// -1 means there was no selection to restore.
					if (selectionStart != -1 && selectionEnd != -1) {
						text.restoreSelection(selectionStart, selectionEnd);
					}
				}
			});
		}
	}

	public void setGutterVisible(boolean visible) {
		gutter.setVisibility(visible ? View.VISIBLE : View.GONE);
		// The divider turns INVISIBLE rather than GONE, so it keeps its 1dp width when the gutter
		// is hidden.
		divider.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setAutoCap(boolean autoCap) {
		touchView.setAutoCap(autoCap);
	}

	public void setEditable(boolean editable) {
		touchView.setEditableEnabled(editable);
	}

	public void setCommandStackListener(CommandStackListener commandListener) {
		commandStack.setListener(commandListener);
	}

	public void setImeBehavior(String behavior) {
		touchView.setAutoCorrectMode(behavior);
	}

	public void setCursor(int cursor, boolean notify) {
		// Offsets outside 0..length are ignored. notify = true moves the cursor, otherwise a
		// collapsed selection is set.
		if (text != null && cursor >= 0 && cursor <= text.length()) {
			if (notify) {
				touchView.setCursor(cursor);
			} else {
				touchView.applySelection(cursor, cursor, false);
			}
		}
	}

	public void selectAll() {
		if (text != null) {
			touchView.setSelectionRange(0, text.length());
		}
	}

	public void moveCursorLeft() {
		int end = Selection.getSelectionEnd(text);
		// At offset 0 the cursor stays put and nothing is called.
		int cursor = Math.max(0, end - 1);
		if (cursor != end) {
			setCursor(cursor, true);
		}
	}

	public void moveCursorRight() {
		int end = Selection.getSelectionEnd(text);
		// At the end of the text the cursor stays put and nothing is called.
		int cursor = Math.min(text.length(), end + 1);
		if (cursor != end) {
			setCursor(cursor, true);
		}
	}

	/**
	 * Needs an AppCompatActivity context to open the action mode; searches forward from the
	 * selection end and, on a hit, selects it and opens the find/replace toolbar.
	 */
	public void startFindReplace(String searchText, String replaceText, boolean caseSensitive, boolean regex, boolean wrapAround) {
		if (!(getContext() instanceof AppCompatActivity) || text == null) {
			return;
		}

		int startPos = Selection.getSelectionEnd(text);
		Point result;
		try {
			result = SearchUtils.findNext(text, searchText, startPos, caseSensitive, regex, wrapAround);
		} catch (Throwable t) {
			// After an OutOfMemoryError a collection is requested before the error is shown.
			if (t instanceof OutOfMemoryError) {
				System.gc();
			}
			AppHelper.showError(getContext(), R.string.operation_failed, t, true);
			return;
		}

		if (result == null) {
			// Show message
			String msg = MessageFormat.format(getContext().getString(R.string.search_failed), searchText);
			Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
			return;
		}

		// Resets the touch view's selection state before the match is selected.
		touchView.resetSelectionState();
		selectRange(result.x, result.y);

		ActionMode.Callback callback = new FindReplaceCallback(
				result.x, result.y, searchText, replaceText, caseSensitive, regex, wrapAround);
		actionMode = ((AppCompatActivity) getContext()).startSupportActionMode(callback);
	}

	/**
	 * Holds the current match in start and end; previous, next and replace update them so each
	 * action continues from the last match.
	 */
	public class FindReplaceCallback implements ActionMode.Callback {
		public int start;
		public int end;
		public final String searchText;
		public final String replaceText;
		public final boolean caseSensitive;
		public final boolean useRegex;
		public final boolean wrapAround;

		public FindReplaceCallback(int start, int end, String searchText, String replaceText,
									boolean caseSensitive, boolean useRegex, boolean wrapAround) {
			this.start = start;
			this.end = end;
			this.searchText = searchText;
			this.replaceText = replaceText;
			this.caseSensitive = caseSensitive;
			this.useRegex = useRegex;
			this.wrapAround = wrapAround;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			TextEditor.this.actionMode = null;
			touchView.setHandlesSuppressed(false);
			// -1, -1 clears the search highlight.
			contentView.highlightPoint(-1, -1, textLayout.getLineHeight());
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Menu ids 1, 2 and 3 are previous, next and replace; onPrepareActionMode and
			// onActionItemClicked switch on them.
			mode.setTag("search_mode");

			boolean textVisible = getContext().getResources().getBoolean(R.bool.allowActionModeItemText);
			if (textVisible) {
				// A leading space separates the label from the icon when text is shown.
				menu.add(Menu.NONE, 1, Menu.NONE, " " + getContext().getString(R.string.previous));
				menu.add(Menu.NONE, 2, Menu.NONE, " " + getContext().getString(R.string.next));
				menu.add(Menu.NONE, 3, Menu.NONE, " " + getContext().getString(R.string.replace));
			} else {
				menu.add(Menu.NONE, 1, Menu.NONE, R.string.previous);
				menu.add(Menu.NONE, 2, Menu.NONE, R.string.next);
				menu.add(Menu.NONE, 3, Menu.NONE, R.string.replace);
			}

			touchView.setHandlesSuppressed(true);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			boolean textVisible = getContext().getResources().getBoolean(R.bool.allowActionModeItemText);
			// With no replacement text the mode is a plain search and the replace item is hidden.
			if (replaceText != null) {
				String subtitle = MessageFormat
						.format("\"{0}\" -> \"{1}\"", searchText, replaceText);
				mode.setTitle(R.string.replace);
				mode.setSubtitle(subtitle);
			} else {
				String title = getContext().getString(R.string.search) + " \"" + searchText + '"';
				mode.setTitle(title);
				mode.setSubtitle(null);
			}

			MenuItem item;
			Drawable drawable;
			int color = ThemeUtils.getColor(getContext(), R.attr.textColor2);
			int showFlag = MenuItem.SHOW_AS_ACTION_ALWAYS
					| MenuItem.SHOW_AS_ACTION_WITH_TEXT;
			if (!textVisible) {
				showFlag = MenuItem.SHOW_AS_ACTION_ALWAYS;
			}

			for (int i = 0; i < menu.size(); i++) {
				item = menu.getItem(i);
				MenuItemCompat.setShowAsAction(item, showFlag);

				switch (item.getItemId()) {
					case 1:
						drawable = ContextCompat.getDrawable(getContext(),
								R.drawable.ic_back_24dp);
						drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
						item.setIcon(drawable);
						break;
					case 2:
						drawable = ContextCompat.getDrawable(getContext(),
								R.drawable.ic_forward_24dp);
						drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
						item.setIcon(drawable);
						break;
					case 3:
						if (replaceText != null) {
							drawable = ContextCompat.getDrawable(getContext(),
									R.drawable.ic_replace_24dp);
							drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
							item.setIcon(drawable);
							item.setVisible(true);
						} else {
							item.setVisible(false);
						}
						break;
				}
			}
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (text == null) {
				return false;
			}

			Point result;
			switch (item.getItemId()) {
				case 1:
				case 2:
					try {
						if (item.getItemId() == 2) {
							// Next searches forward from the end of the current match.
							result = SearchUtils.findNext(text, searchText, end, caseSensitive, useRegex, wrapAround);
						} else {
							// Previous searches backward before the current start; with
							// wrap-around it then searches from the current end to the end of the
							// text.
							result = SearchUtils.findLast(text, searchText, 0, start, caseSensitive,
									useRegex);
							if (result == null && wrapAround) {
								result = SearchUtils.findLast(text, searchText, end, text.length(), caseSensitive, useRegex);
							}
						}
					} catch (Throwable t) {
						if (t instanceof OutOfMemoryError) {
							System.gc();
						}

						AppHelper.showError(getContext(), R.string.operation_failed, t, true);
						return true;
					}

					// A result counts as new only if both its start and its end differ from the
					// current match.
					if (result != null && result.x != start && result.y != end) {
						start = result.x;
						end = result.y;

						selectRange(start, end);
					} else {
						// Show message
						String msg = MessageFormat.format(getContext().getString(R.string.search_failed), searchText);
						Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
					}
					break;
				case 3:
					// Replaces only a non-empty in-bounds match when replacement text exists.
					if (start >= 0 && end >= 0 && start < end && end <= text.length() && replaceText != null) {
						try {
							String old = text.substring(start, end);
							String newValue = replaceText;

							try {
								// With regex on, a replacement containing a backslash or dollar is
								// expanded against the matched text, e.g. search (a)b, replacement
								// $1, match ab gives a; otherwise the replacement is used
								// literally.
								if (useRegex && (newValue.contains("\\") || replaceText.contains("$"))) {
									int flags = 0;
									if (!caseSensitive) {
										flags |= Pattern.CASE_INSENSITIVE;
									}
									newValue = Pattern.compile(searchText, flags).matcher(old)
											.replaceFirst(replaceText);
								}
							} catch (Exception t) {
								// An invalid replacement pattern is reported through the outer
								// catch.
								throw new IllegalArgumentException(
										"Replacement pattern [" + replaceText
												+ "] is not valid.", t);
							}

							// Nothing is written when the replacement equals the matched text.
							if (!old.equals(newValue)) {
								text.replace(start, end, newValue, 0,
										newValue.length(), true, true, false);
								// The match now spans the new text: start 10 with a 3-char
								// replacement gives end 13.
								end = start + newValue.length();
								selectRange(start, end);
							}
						} catch (Throwable t) {
							AppHelper.showError(getContext(), R.string.operation_failed, t, true);
						}

					}
					break;
			}
			return true;
		}

	}

	public void replaceAll(final String searchText, final String replaceText, final boolean caseSensitive, final boolean useRegex) {
		if (text == null) {
			return;
		}

		// Runs on the thread pool; doInBackground returns a Pair that onTaskFinished passes to
		// showResult.
		new ReplaceAllTask(getContext(), false) {
			@Override
			public void onTaskFinished(Object result) {
				showResult((Pair) result);
			}

			@Override
			public Object doInBackground(Object[] args) {
				return replaceInBackground((Void[]) args);
			}

			public Pair replaceInBackground(Void... args) {
				Pair result;
				try {
					result = SearchUtils.replaceAll(text, searchText, replaceText, caseSensitive, useRegex);
					// The document is only replaced when at least one replacement was made; spans
					// are reparsed when a language mode is set.
					if (result != null && result.first != null && result.second != null && !((List) result.second).isEmpty()) {
						String newText = (String) result.first;
						LanguageMode languageMode = text.getLanguageMode();
						if (languageMode != null) {
							text.setContent(newText, languageMode.parseSpans(newText));
						} else {
							text.setContent(newText, null);
						}
					}
					// Pair of replacement list and error; the error slot is null on success.
					return new Pair(result != null ? result.second : null,
							null);
				} catch (Throwable t) {
					// Errors are returned in the second slot so showResult reports them.
					return new Pair(null, t);
				}
			}

			public void showResult(Pair result) {
				if (result.second != null) {
					if (result.second instanceof OutOfMemoryError) {
						System.gc();
					}

					AppHelper.showError(TextEditor.this.getContext(), R.string.operation_failed, (Throwable) result.second, true);
				} else {
					List<TextReplacement> replacements = (List<TextReplacement>) result.first;
					int size = replacements == null ? 0 : replacements.size();
					if (size > 0) {
						// The whole replace-all becomes one undo step.
						TextEditor.this.getCommandStack().push(new ReplaceAllCommand(replacements));

						// refresh text
						text.refresh();
						// delta is the total length change; with a->bbb at offsets 0 and 5 it is
						// 4.
						int delta = 0;
						for (TextReplacement replacement : replacements) {
							delta += replacement.newText.length() - replacement.oldText.length();
						}

						TextReplacement last = replacements.get(size - 1);
						// In the example the cursor goes to 5 + 1 + 4 = 10.
						int cursorPos = last.offset + last.oldText.length() + delta;
						touchView.setCursor(cursorPos);
					}

					// The count of replacements, zero included, is reported with the search and
					// replacement text.
					String msg = MessageFormat.format(
									TextEditor.this.getContext().getString(R.string.replace_result),
									size, searchText, replaceText);
					Toast.makeText(TextEditor.this.getContext(), msg, Toast.LENGTH_LONG).show();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

	}

	/**
	 * A non-empty range is selected, highlighted and scrolled into view; an empty range clears the
	 * highlight and, when start equals end, collapses the selection there.
	 */
	public final void selectRange(int start, int end) {
		if (start >= 0 && end >= 0 && start < end) {
			touchView.applySelection(start, end, false);

			AppConfig.LinePoint startPoint = textLayout.getPointAt(touchView, start);
			AppConfig.LinePoint endPoint = textLayout.getPointAt(touchView, end);

			if (startPoint != null && endPoint != null) {
				contentView
						.highlightRange(startPoint.x, startPoint.y, endPoint.x, endPoint.y,
								textLayout.getLineHeight());

				// The rectangle spans from the start point to the bottom of the end line so the
				// whole match is brought on screen.
				Rect rect = new Rect((int) startPoint.x, (int) startPoint.y,
						(int) endPoint.x,
						(int) (endPoint.y + textLayout.getLineHeight()));
				contentView.requestRectangleOnScreen(rect);
			}
		} else {
			// No text selected
			contentView.highlightPoint(-1, -1, textLayout.getLineHeight());
			if (start == end) {
				touchView.applySelection(start, end, false);
			}
		}
	}
}
