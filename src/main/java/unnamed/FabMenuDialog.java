/*
 * Shows the items as an alert dialog list that uses the platform's select_dialog_item row.
 * ArrayAdapter labels each row with the item's toString, which is its title, and this code adds
 * the item's icon on the left. A tap dismisses the list and calls onSelected on the item at that
 * position.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/**
 * A list of choices with icons; picking one closes the list and runs it.
 */
public class FabMenuDialog {

    private final AlertDialog.Builder builder;

    public FabMenuDialog(final Context context, final List<FabMenuItem> items) {
        ArrayAdapter<FabMenuItem> adapter = new ArrayAdapter<FabMenuItem>(context, android.R.layout.select_dialog_item,
                android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // The icon sits on the left side only; 0 leaves the top, right and bottom without
                // a drawable.
                view.setCompoundDrawablesWithIntrinsicBounds(items.get(position).iconRes, 0, 0, 0);
                view.setCompoundDrawablePadding(ThemeUtils.dpToPx(context.getResources(), 16));
                return view;
            }
        };
        builder = new AlertDialog.Builder(context).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is a position in the same list the adapter shows, so it picks the item
                // that was tapped.
                items.get(which).onSelected();
            }
        });
    }

    public void show() {
        builder.show();
    }
}
