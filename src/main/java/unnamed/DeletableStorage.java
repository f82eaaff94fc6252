package unnamed;

import android.content.Context;

/**
 * A saved storage that has something to undo when it is deleted, such as a token to revoke.
 */
public interface DeletableStorage {

    void cleanup(Context context);
}
