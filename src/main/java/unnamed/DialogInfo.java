package unnamed;

/**
 * What an {@link InfoDialog} tells: a title and a message.
 */
public class DialogInfo {

    public final String title;
    public final String message;

    public DialogInfo(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
