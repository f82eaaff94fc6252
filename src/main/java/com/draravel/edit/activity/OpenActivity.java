package com.draravel.edit.activity;

import android.content.Intent;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import unnamed.FileItem;
import unnamed.R;

/**
 * Browses for a file to open (request 4): starts at the folder in the "path" extra, or at the
 * storage root, and returns the chosen file's "path".
 */
public class OpenActivity extends FileActivity {

    @Override
    public String getDefaultPath() {
        return null;
    }

    /** The first button creates a file, the second a folder, in the folder shown. */
    @Override
    public void setupFabs(final FloatingActionsMenu fabMenu, FloatingActionButton fabA, FloatingActionButton fabB) {
        fabA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.collapse();
                new CreateFileDialog(OpenActivity.this).show();
            }
        });
        fabB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.collapse();
                new CreateFolderDialog(OpenActivity.this).show();
            }
        });
    }

    @Override
    public boolean canTrackScroll() {
        return true;
    }

    @Override
    public void openFile(FileItem file) {
        setResult(RESULT_OK, new Intent().putExtra("path", file.getPath()));
        finish();
    }

    @Override
    public boolean isSelectedFile(FileItem file) {
        return false;
    }

    @Override
    public int getTitleRes() {
        return R.string.open;
    }
}
