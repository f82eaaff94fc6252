/*
 * Shows the recent file paths, latest first, as a list inserted into the screen's container for as
 * long as the action mode lasts. onCreateActionMode inflates the list, keeps it in the view field
 * and adds it; onDestroyActionMode removes it and drops the field. Tapping a path ends the mode
 * and then opens the file through UriHelper.fromPath.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.draravel.edit.activity.MainActivity;

import java.util.List;

/**
 * The recent files, latest first, as an action mode over the editor; tapping one opens it.
 */
public class RecentMode extends MainMode {

    private View view;

    public RecentMode(MainActivity activity) {
        super(activity);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.setTag("recent_mode");
        mode.setTitle(R.string.recent_files);
        ViewGroup container = activity.findViewById(R.id.container);
        // Inflated against the container for its layout parameters but not attached yet; it is
        // added once filled.
        view = LayoutInflater.from(activity).inflate(R.layout.bookmarks, container, false);
        RecyclerView list = view.findViewById(R.id.recyclerView);
        list.setLayoutManager(AppHelper.createLayoutManager(activity));
        // Read once per mode, so the list does not change while the mode is open.
        List<String> paths = activity.recentFiles.getAll();
        list.setAdapter(new BaseListAdapter<String>(R.layout.directory_entry, paths) {
            @Override
            public BaseViewHolder onCreateViewHolder(View itemView) {
                // The holder keeps no views; onBindViewHolder looks them up each time it binds.
                return new BaseViewHolder(itemView) {
                    @Override
                    public void bindViews(View itemView) {
                    }
                };
            }

            @Override
            public void onBindViewHolder(BaseViewHolder holder, final String path) {
                ((ImageView) holder.itemView.findViewById(R.id.icon)).setImageResource(R.drawable.file_text);
                ((TextView) holder.itemView.findViewById(R.id.text)).setText(path);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        open(path);
                    }
                });
            }
        });
        // The empty message shows only when no recent path is stored.
        view.findViewById(R.id.empty).setVisibility(paths.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        container.addView(view);
        // MainMode's version shuts the folder drawer and returns true so the mode shows.
        return super.onCreateActionMode(mode, menu);
    }

    private void open(String path) {
        // The mode ends first, removing the list, before the file is opened.
        activity.exitCurrentMode();
        DocumentSource source = UriHelper.fromPath(activity, path);
        // When fromPath gives null for the path, the tap opens nothing.
        if (source != null) {
            activity.openFile(new EditorFile(activity, source));
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        ((ViewGroup) view.getParent()).removeView(view);
        // Dropping the reference lets the list be freed.
        view = null;
        super.onDestroyActionMode(mode);
    }
}
