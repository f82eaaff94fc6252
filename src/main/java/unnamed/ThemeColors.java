package unnamed;

/**
 * The editor's text and background colours of the current theme.
 */
public class ThemeColors {
    private final int textColor;
    private final int backgroundColor;

    public ThemeColors(int textColor, int backgroundColor) {
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
