/*
 * Fills a given row with one square text button per entry of KEYS and forwards the tapped key's
 * text to the listener. The listener is read at click time, so it can be set before or after
 * attach, and taps are dropped while it is null.
 */
package unnamed;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The row of extra keys: symbols that soft keyboards hide, and Tab. Tapping a key hands its text
 * to the listener.
 */
public class AccessoryKeys {

    public interface KeyListener {
        void onKey(String key);
    }

    /**
     * The tab character is sent as is but labelled Tab on its button.
     */
    private static final String[] KEYS = {"\t", "{", "}", "(", ")", "[", "]", "<", ">", ";", ":", ",", ".",
            "=", "+", "-", "*", "/", "\\", "|", "&", "!", "?", "\"", "'", "#", "$", "%", "_", "~", "`", "@", "^"};

    private KeyListener keyListener;

    public void attach(Activity activity, LinearLayout layout) {
        // 40 dp in pixels, used as both width and height of every button.
        int size = ThemeUtils.dpToPx(activity.getResources(), 40);
        for (final String key : KEYS) {
            TextView button = new TextView(activity);
            button.setText("\t".equals(key) ? "Tab" : key);
            button.setGravity(Gravity.CENTER);
            button.setTextColor(ThemeUtils.getColor(activity, R.attr.textColor));
            button.setBackground(ThemeUtils.getDrawable(activity, android.R.attr.selectableItemBackground));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (keyListener != null) {
                        keyListener.onKey(key);
                    }
                }
            });
            layout.addView(button, new LinearLayout.LayoutParams(size, size));
        }
    }

    public void setKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
    }
}
