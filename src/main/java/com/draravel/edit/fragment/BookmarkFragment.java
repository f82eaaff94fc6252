/*
 * Shows the bookmarks stored through a database helper in a RecyclerView, with an empty view when
 * there are none. onCreate opens the helper and the BookmarkList over it, onCreateView loads every
 * bookmark into the adapter, and onDestroy closes the helper, so the list and adapter are usable
 * only between those calls. Each row has a popup to rename or remove its bookmark; both actions
 * reload the full list from the database, refresh the adapter and update the empty view. Tapping a
 * row, when the fragment is hosted by MainActivity, opens the bookmark's path through
 * OpenActivity.
 */
package com.draravel.edit.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draravel.edit.activity.BaseApplication;
import com.draravel.edit.activity.MainActivity;
import com.draravel.edit.activity.OpenActivity;

import java.lang.ref.WeakReference;
import java.util.List;

import unnamed.AppHelper;
import unnamed.R;
import unnamed.BaseListAdapter;
import unnamed.BaseViewHolder;
import unnamed.Bookmark;
import unnamed.BookmarkList;
import unnamed.BookmarkDialog;
import unnamed.DatabaseHelper;
import unnamed.ErrorLogger;
import unnamed.StorageInfo;
import unnamed.StorageUtils;
import unnamed.ThemeUtils;
import unnamed.TintedDrawable;
import androidx.core.content.ContextCompat;

public class BookmarkFragment extends Fragment {

    public SQLiteOpenHelper dbHelper;
    public BookmarkList dataSource;

    public View emptyView;

    public BookmarkAdapter adapter;

    /**
     * A new listener is built for each bound row. The anchor is held weakly, and onClick shows the
     * popup only while that view still exists.
     */
    public class ItemMenuListener implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
        public final Bookmark item;
        public final StorageInfo storage;
        public final WeakReference<View> anchor;

        public ItemMenuListener(Bookmark item, StorageInfo storage, View view) {
            this.item = item;
            this.storage = storage;
            this.anchor = new WeakReference<>(view);
        }

        @Override
        public void onClick(View view) {
            if (anchor.get() != null) {
                PopupMenu popupMenu = new PopupMenu(anchor.get().getContext(), anchor.get());
                popupMenu.inflate(R.menu.bookmark);
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.show();
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {

            final int id = menuItem.getItemId();

            // Renaming is keyed by the bookmark's path, not its name. The dialog starts from the
            // current name and, if there is one, the storage label.
            if (id == R.id.menu_edit) {
                try {
                    new BookmarkDialog(anchor.get().getContext(), item.getName(), storage != null ? storage.getLabel() : null) {

                        @Override
                        public void onNameEntered(String newName) {
                            dataSource.rename(newName, item.path);
                            // The adapter is reloaded from the database rather than patched in
                            // place, so it matches the stored list after every edit.
                            adapter.setItems(dataSource.getAll());
                            adapter.refresh();

                            emptyView.setVisibility(adapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
                        }
                    }.show();
                } catch (Throwable e) {
                    // Any failure, including one from the dialog or the database, is only logged,
                    // and the menu item still counts as handled.
                    ErrorLogger.logError(e);
                }

            } else if (id == R.id.menu_remove) {
                try {
                    dataSource.remove(item.path);
                    adapter.setItems(dataSource.getAll());
                    adapter.refresh();

                    emptyView.setVisibility(adapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);

                    Toast.makeText(anchor.get().getContext(), R.string.bookmark_removed, Toast.LENGTH_LONG).show();
                } catch (Throwable e) {
                    ErrorLogger.logError(e);
                }
            }
            return true;
        }
    }

    public class BookmarkClickListener implements View.OnClickListener {

        public Bookmark bookmark;

        public BookmarkClickListener(Bookmark bookmark) {
            this.bookmark = bookmark;
        }

        /**
         * This acts only when the host is MainActivity. It first leaves the activity's current
         * mode, then starts OpenActivity with the path through the activity, so the result for
         * request code 4 goes to MainActivity rather than to this fragment.
         */
        @Override
        public void onClick(View view) {
            if (getActivity() instanceof MainActivity && bookmark != null) {
                ((MainActivity) getActivity()).exitCurrentMode();
                Intent intent = new Intent(getActivity(), OpenActivity.class);
                intent.putExtra("path", bookmark.path);
                getActivity().startActivityForResult(intent, 4);
            }
        }
    }

    public class BookmarkViewHolder extends BaseViewHolder {
        public ImageView icon;
        public ImageView button;
        public TextView text;
        public TextView text2;

        public BookmarkViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindViews(View view) {
            icon = view.findViewById(R.id.icon);
            button = view.findViewById(R.id.button);
            text = view.findViewById(R.id.text);
            text2 = view.findViewById(R.id.text2);
        }
    }

    public class BookmarkAdapter extends BaseListAdapter<Bookmark> {

        public final int accentColor;
        public final int textColor;

        /**
         * Both colors are read from the host activity when the adapter is built, so it must be
         * created while the fragment is attached, as onCreateView does.
         */
        public BookmarkAdapter(List<Bookmark> data) {
            super(R.layout.storage_item, data);
            accentColor = ThemeUtils.getColor(getActivity(), R.attr.colorAccent);
            textColor = ThemeUtils.getColor(getActivity(), R.attr.textColor2);
        }

        @Override
        public BookmarkViewHolder onCreateViewHolder(View view) {
            return new BookmarkViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, Bookmark bookmark) {
            BookmarkViewHolder vh = (BookmarkViewHolder) holder;

            Drawable d = ContextCompat.getDrawable(getActivity(), StorageUtils.getIcon(getActivity(), bookmark.path));
            if (d != null) {
                // mutate() gives this row its own drawable state, so the color filter does not
                // tint other drawables loaded from the same resource.
                d = d.mutate();
                d.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
                vh.icon.setImageDrawable(d);
            }

            vh.text.setText(bookmark.getName());
            StorageInfo storage = StorageUtils.getStorage(getActivity(), bookmark.path);
            // The label shows only when the path maps to a known storage; a reused row keeps none.
            vh.text2.setText(storage != null ? storage.getLabel() : null);

            vh.button.setImageDrawable(new TintedDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_overflow_24dp), textColor, accentColor));
            // The listeners are replaced on each bind, so a recycled row acts on the bookmark it
            // currently shows.
            vh.button.setOnClickListener(new ItemMenuListener(bookmark, storage, vh.button));

            vh.itemView.setOnClickListener(new BookmarkClickListener(bookmark));
        }
    }


    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public BookmarkFragment() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is created here and closed in onDestroy(). The data source must exist before
        // onCreateView loads the list.
        dbHelper = new DatabaseHelper(getActivity());
        dataSource = new BookmarkList(dbHelper);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookmarks, null, false);

        RecyclerView recycler = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = AppHelper.createLayoutManager(getActivity());
        layoutManager.setSmoothScrollbarEnabled(true);
        recycler.setLayoutManager(layoutManager);

        recycler.setScrollbarFadingEnabled(true);

        // dataSource is set in onCreate, which runs before this method.
        adapter = new BookmarkAdapter(dataSource.getAll());
        recycler.setAdapter(adapter);

        if (BaseApplication.getInstance() != null) {
            // Whether any bookmarks exist is passed to the application's createPreferences, but
            // only when an application instance is available.
            BaseApplication.getInstance().createPreferences(adapter.getItemCount() > 0);
        }

        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int count = parent.getAdapter().getItemCount();

                int pos = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
                if (pos == 0) {
                    outRect.top = ThemeUtils.dpToPx(getResources(), 4);
                } else {
                    outRect.top = 0;
                }

                if (pos == count - 1) {
                    outRect.bottom = ThemeUtils.dpToPx(getResources(), 4);
                } else {
                    outRect.bottom = 0;
                }

                outRect.left = 0;
                outRect.right = 0;
            }

        });

        emptyView = view.findViewById(R.id.empty);
        // INVISIBLE, rather than GONE, keeps the empty view's space in the layout while bookmarks
        // are shown.
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);

        return view;
    }

    @Override
    public void onDestroy() {
        // dbHelper is null if onCreate never ran.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

}
