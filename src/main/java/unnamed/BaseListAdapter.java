/*
 * Adapts a list to a RecyclerView. The framework's create and bind calls inflate layoutRes and
 * look up the item by position, then hand the view or item to the subclass's two abstract methods.
 * setItems does not notify the view, so refresh must follow it.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items, each shown in a row inflated from one layout.
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    public final int layoutRes;
    public List<T> items;

    public BaseListAdapter(int layoutRes, List<T> items) {
        this.layoutRes = layoutRes;
        // A null list becomes an empty one, so getItemCount never meets null.
        this.items = items != null ? items : new ArrayList<T>();
    }

    public abstract BaseViewHolder onCreateViewHolder(View view);

    public abstract void onBindViewHolder(BaseViewHolder holder, T item);

    public void setItems(List<T> items) {
        this.items = items != null ? items : new ArrayList<T>();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    /** Shows the items again after they changed. */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        return onCreateViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        onBindViewHolder(holder, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
