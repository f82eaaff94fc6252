package unnamed;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's screens: each is created in the theme the user chose, full screen when asked.
 */
public class BaseActivity extends AppCompatActivity {

    /** The "theme" preference value this activity was created with. */
    public String appliedTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appliedTheme = ThemeUtils.getSelectedTheme(this);
        setTheme(ThemeUtils.getThemeRes(appliedTheme));
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fullScreen", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
    }
}
