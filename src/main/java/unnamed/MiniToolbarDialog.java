/*
 * Lets the user show or hide each mini toolbar button and move it up the order, then stores the
 * result. The saved string is parsed into a list of two-element arrays that the adapter rows edit
 * in place: a checkbox rewrites the second element and an up button swaps a row with the one
 * above. Nothing is written until OK, which joins the arrays back into the same "index:flag;..."
 * form; Cancel leaves the stored value as it was.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The mini toolbar's buttons: each shown or hidden, and moved up the order. "appBarItems" holds
 * them in order as "index:y" (shown) or "index:n" (hidden), the indices naming the entries of
 * the app_bar_items array.
 */
public class MiniToolbarDialog {

    /**
     * The fallback whenever "appBarItems" is unset, so first use shows this order with every
     * button on; show() parses it exactly like a stored value.
     */
    public static final String DEFAULT_ITEMS = "0:y;1:y;2:y;3:y;4:y;5:y;6:y;7:y;9:y;8:y";

    private final Activity activity;

    public MiniToolbarDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        final String[] names = activity.getResources().getStringArray(R.array.app_bar_items);
        final List<String[]> items = new ArrayList<>();
        // Each ";"-separated entry becomes a {index, flag} array, e.g. "0:y;9:n" gives {"0","y"}
        // and {"9","n"}.
        for (String item : preferences.getString("appBarItems", DEFAULT_ITEMS).split(";")) {
            items.add(item.split(":"));
        }

        final ArrayAdapter<String[]> adapter = new ArrayAdapter<String[]>(activity, R.layout.mini_toolbar_item, items) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused, so every listener and state below is set again on each
                // bind rather than only on inflation.
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.mini_toolbar_item, parent, false);
                // This array is the one held in items, so edits made through it are what the OK
                // handler saves.
                final String[] item = items.get(position);
                CheckBox shown = view.findViewById(R.id.checkbox);
                shown.setText(names[Integer.parseInt(item[0])]);
                shown.setChecked("y".equals(item[1]));
                shown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Writing into the shared array keeps the choice across scrolling and
                        // rebinding, since getView reads the check state back from item[1].
                        item[1] = ((CheckBox) v).isChecked() ? "y" : "n";
                    }
                });
                View up = view.findViewById(R.id.button);
                // The top row has nothing above it, so its up button is disabled; this keeps
                // position - 1 at 0 or more in the swap.
                up.setEnabled(position > 0);
                up.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pressing up on row 3 swaps rows 2 and 3; notifyDataSetChanged rebinds
                        // every row so labels, checks, positions and enabled states follow the new
                        // order.
                        Collections.swap(items, position, position - 1);
                        notifyDataSetChanged();
                    }
                });
                return view;
            }
        };
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);

        new AlertDialog.Builder(activity).setTitle(R.string.mini_toolbar).setView(listView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<String> values = new ArrayList<>();
                        for (String[] item : items) {
                            values.add(item[0] + ":" + item[1]);
                        }
                        // Rebuilds the setting from the edited list in its current order, e.g.
                        // {"1","n"}, {"0","y"} is stored as "1:n;0:y".
                        preferences.edit().putString("appBarItems", TextUtils.join(";", values)).apply();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }
}
