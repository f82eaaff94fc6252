/*
 * Wraps one drawable as a state list of tinted copies: the pressed colour when pressed or focused,
 * the normal colour in every other state.
 */
package unnamed;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * An icon drawn in one colour, and in another while it is pressed or focused.
 */
public class TintedDrawable extends StateListDrawable {

    public TintedDrawable(Drawable drawable, int normalColor, int pressedColor) {
        addState(new int[]{android.R.attr.state_pressed}, tint(drawable, pressedColor));
        addState(new int[]{android.R.attr.state_focused}, tint(drawable, pressedColor));
        // The empty state set matches any state, so it is added last: a state list uses its first
        // matching entry.
        addState(new int[]{}, tint(drawable, normalColor));
    }

    private static Drawable tint(Drawable drawable, int color) {
        Drawable copy = drawable.getConstantState() != null
                ? drawable.getConstantState().newDrawable().mutate() : drawable.mutate();
        copy.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return copy;
    }
}
