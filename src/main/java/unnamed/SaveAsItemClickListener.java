package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.draravel.edit.dialog.SaveAsDialog;

/**
 * A folder row of the save-as dialog opens the folder; a file row takes its name.
 */
public class SaveAsItemClickListener implements AdapterView.OnItemClickListener {

    private final SaveAsDialog dialog;

    public SaveAsItemClickListener(SaveAsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileItem item = dialog.adapter.getItem(position);
        if (item.isDirectory()) {
            dialog.setCurrentFileItem(item);
        } else {
            dialog.nameField.setText(item.getName());
        }
    }
}
