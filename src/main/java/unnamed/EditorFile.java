package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * A document open in the editor: where it lives (none for an untitled one), its name, charset
 * and line break, and the time it was last read or written.
 */
public class EditorFile {

    public static final String UNTITLED = "Untitled";
    public static final String DEFAULT_CHARSET = "UTF-8";

    private DocumentSource source;
    private String name;
    private String charset = DEFAULT_CHARSET;
    private String lineSeparator;
    private boolean byteOrderMark;
    private String cachePath;
    private long lastModified = -1;
    private Dialog outOfDateDialog;

    /** An untitled document. */
    public EditorFile(Context context) {
        this(context, (DocumentSource) null);
    }

    /** The document of a VIEW or EDIT intent; untitled when the intent has no data. */
    public EditorFile(Context context, Intent intent) {
        this(context, intent == null || intent.getData() == null ? null : UriHelper.fromPath(context, intent.getData().toString()));
    }

    public EditorFile(Context context, Uri uri) {
        this(context, UriHelper.fromPath(context, uri.toString()));
    }

    /** The document at the source; untitled when the source is null. */
    public EditorFile(Context context, DocumentSource source) {
        setSource(source);
    }

    public final void setSource(DocumentSource source) {
        this.source = source;
        this.name = source == null ? UNTITLED : source.file.getName();
    }

    public DocumentSource getSource() {
        return source;
    }

    public boolean hasLocation() {
        return source != null;
    }

    public String getName() {
        return name;
    }

    /** The path in the device's file system, or null for other documents. */
    public String getPath() {
        return source != null && source.file instanceof LocalFile && ((LocalFile) source.file).file != null
                ? source.file.getPath() : null;
    }

    /** A string that {@link UriHelper#fromPath} turns back into the source; null when untitled. */
    public String getUriString() {
        if (source == null) {
            return null;
        }
        String path = getPath();
        return path != null ? Uri.fromFile(new File(path)).toString() : source.file.getPath();
    }

    /** The subtitle: where the document lives. */
    public CharSequence getDescription() {
        return source == null ? null : source.getDisplayPath();
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    /** The line break the document was read with; null when not known. */
    public String getLineSeparator() {
        return lineSeparator;
    }

    public void setLineSeparator(String lineSeparator) {
        this.lineSeparator = lineSeparator;
    }

    /** True when the document was read with a byte order mark, which is then written back. */
    public boolean hasByteOrderMark() {
        return byteOrderMark;
    }

    public void setByteOrderMark(boolean byteOrderMark) {
        this.byteOrderMark = byteOrderMark;
    }

    /** A copy of unsaved text that is read in place of the document; null when there is none. */
    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /** False when the document was changed since it was last read or written here. */
    public boolean isUpToDate() {
        if (source == null || lastModified <= 0) {
            return true;
        }
        long now = source.file.lastModified();
        return now <= 0 || now == lastModified;
    }

    public Dialog getOutOfDateDialog() {
        return outOfDateDialog;
    }

    public void setOutOfDateDialog(Dialog dialog) {
        this.outOfDateDialog = dialog;
    }

    /** Two documents at the same place are the same; untitled ones only equal themselves. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EditorFile) || source == null) {
            return false;
        }
        EditorFile other = (EditorFile) o;
        return other.source != null && source.file.getPath().equals(other.source.file.getPath());
    }

    @Override
    public int hashCode() {
        return source == null ? System.identityHashCode(this) : source.file.getPath().hashCode();
    }
}
