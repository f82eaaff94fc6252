package unnamed;

import android.content.Context;

import com.draravel.edit.view.TextEditor;

/**
 * Runs work that reads or writes the editor's text behind a progress dialog, so that the text
 * cannot change under it; the editor gets the focus back afterwards.
 */
public final class TaskRunner {

    private TaskRunner() {
    }

    public static void run(Context context, String message, final TextEditor editor, final BackgroundWork work) {
        AppHelper.execute(new BackgroundTask<Object, Object>(context, message, true) {
            @Override
            protected Object doInBackground(Object... params) {
                return work.run(params);
            }

            @Override
            public void onTaskFinished(Object result) {
                if (editor != null) {
                    editor.touchView.requestFocus();
                }
                work.onDone(result);
            }
        });
    }
}
