package unnamed;

/**
 * A choice in a {@link FabMenuDialog}: a title with an icon, and what picking it does.
 */
public abstract class FabMenuItem {

    public final String title;
    public final int iconRes;

    public FabMenuItem(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    public abstract void onSelected();

    @Override
    public String toString() {
        return title;
    }
}
