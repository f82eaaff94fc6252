/*
 * Shows the items' titles in a focusable popup list 180 dp wide on the theme's background colour.
 * The titles are resolved once in the constructor, in the same order as items, so a tapped
 * position picks its item by index. A tap dismisses the window and then runs that item's onClick.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A small list of actions shown at a point of the window; picking one closes it and runs it.
 */
public class PopupMenu2 {

    /** An action of the list. */
    public abstract static class Item {
        public final int titleRes;

        public Item(int titleRes) {
            this.titleRes = titleRes;
        }

        public abstract void onClick();
    }

    private final PopupWindow window;

    public PopupMenu2(Context context, final List<Item> items) {
        List<String> titles = new ArrayList<>();
        for (Item item : items) {
            // Index-aligned with items; onItemClick relies on this to map a position back to its
            // Item.
            titles.add(context.getString(item.titleRes));
        }
        View view = LayoutInflater.from(context).inflate(R.layout.context, null);
        ListView list = view.findViewById(R.id.listView);
        list.setAdapter(new ArrayAdapter<>(context, R.layout.context_item, R.id.text, titles));
        // 180 dp is converted to pixels for the width; the last argument makes the window
        // focusable, so it takes touches and key presses while shown.
        window = new PopupWindow(view, ThemeUtils.dpToPx(context.getResources(), 180), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(ThemeUtils.getColor(context, android.R.attr.colorBackground)));
        // A touch outside the window dismisses it.
        window.setOutsideTouchable(true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Dismissed before the action runs, so whatever the action shows is not under the
                // popup.
                window.dismiss();
                items.get(position).onClick();
            }
        });
    }

    /** Shows the list with its top left corner at x, y of the anchor's window. */
    public void showAt(View anchor, int gravity, int x, int y) {
        // Gravity and offsets are those of PopupWindow.showAtLocation, placed in the anchor view's
        // window.
        window.showAtLocation(anchor, gravity, x, y);
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void dismiss() {
        window.dismiss();
    }
}
