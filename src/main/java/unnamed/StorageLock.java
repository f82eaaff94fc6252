package unnamed;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Reading and writing documents, and the file operations of the browser, on every kind of
 * storage. Runs off the UI thread; a thread that needs storage access waits on {@link #lock}.
 */
public final class StorageLock {

    public static final StorageListener.Lock lock = new StorageListener.Lock();

    private StorageLock() {
    }

    /**
     * The document's text with its line breaks turned into "\n". With autoDetect the charset is
     * detected and stored on the file; otherwise the file's charset is used. The line break, the
     * byte order mark and the time of the last change are stored too. Null when the task was cancelled.
     */
    public static String readText(Context context, EditorFile file, BackgroundTask task, boolean autoDetect) throws IOException {
        FileItem item = file.getSource().file;
        byte[] data;
        try (InputStream in = item.openInputStream(context)) {
            data = readAll(in);
        }
        if (task != null && task.isCancelled()) {
            return null;
        }
        if (autoDetect) {
            file.setCharset(detectCharset(data));
        }
        String text = new String(data, Charset.forName(file.getCharset()));
        file.setByteOrderMark(text.startsWith("\uFEFF"));
        if (file.hasByteOrderMark()) {
            text = text.substring(1);
        }
        String separator = detectLineSeparator(text);
        file.setLineSeparator(separator);
        if (!"\n".equals(separator)) {
            text = text.replace("\r\n", "\n").replace('\r', '\n');
        }
        file.setLastModified(item.lastModified());
        return text;
    }

    /**
     * Writes the text to the document in the charset, after the byte order mark it was read with,
     * with the line break that the "lineBreak" preference asks for: AUTO keeps the document's own,
     * LF, CRLF and CR force one.
     */
    public static void save(Context context, EditorFile file, CharSequence text, String charset) throws IOException {
        FileItem item = file.getSource().file;
        if (charset == null) {
            charset = EditorFile.DEFAULT_CHARSET;
        }
        byte[] data = encode(text, lineSeparator(context, file), charset, file.hasByteOrderMark());
        try (OutputStream out = item.openOutputStream(context)) {
            out.write(data);
        }
        file.setCharset(charset);
        file.setLastModified(item.lastModified());
    }

    /** Saves the text as a new document in the folder, and points the file at it. */
    public static DocumentSource saveAs(Context context, EditorFile file, CharSequence text, DocumentSource folder,
                                        String name, String charset) throws IOException {
        if (folder == null) {
            throw new IOException("No folder to save in.");
        }
        FileItem child = folder.file.getChild(name);
        if (child == null || !child.exists(context)) {
            if (!folder.file.createFile(context, name)) {
                throw new IOException(name + " cannot be created in " + folder.getDisplayPath() + ".");
            }
            child = folder.file.getChild(name);
        }
        DocumentSource source = new DocumentSource(child);
        file.setSource(source);
        save(context, file, text, charset);
        return source;
    }

    /**
     * Keeps a copy of unsaved text at the path, in the file's charset, byte order mark and line break and with its
     * time of the last change, so that it reads back like the document. False when it cannot be written.
     */
    public static boolean writeCache(Context context, EditorFile file, String cachePath, CharSequence text) {
        File cache = new File(cachePath);
        try (OutputStream out = new FileOutputStream(cache)) {
            String separator = file.getLineSeparator() != null ? file.getLineSeparator() : "\n";
            out.write(encode(text, separator, file.getCharset(), file.hasByteOrderMark()));
        } catch (IOException | RuntimeException e) {
            ErrorLogger.logError("Cannot write " + cachePath, e);
            return false;
        }
        if (file.getLastModified() > 0) {
            cache.setLastModified(file.getLastModified());
        }
        return true;
    }

    /** The first line break of the text, or "\n" when it has none. */
    public static String detectLineSeparator(String text) {
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\n') {
                    return "\n";
                }
                if (c == '\r') {
                    return i + 1 < text.length() && text.charAt(i + 1) == '\n' ? "\r\n" : "\r";
                }
            }
        }
        return "\n";
    }

    public static void delete(Context context, FileItem file) throws IOException {
        file.delete(context);
    }

    public static void rename(Context context, FileItem file, String newName) throws IOException {
        file.rename(context, newName);
    }

    public static boolean createFolder(Context context, FileItem folder, String name) throws IOException {
        return folder.createFolder(context, name);
    }

    public static boolean createFile(Context context, FileItem folder, String name) throws IOException {
        return folder.createFile(context, name);
    }

    private static String lineSeparator(Context context, EditorFile file) {
        String lineBreak = PreferenceManager.getDefaultSharedPreferences(context).getString("lineBreak", "AUTO");
        switch (lineBreak) {
            case "LF":
                return "\n";
            case "CRLF":
                return "\r\n";
            case "CR":
                return "\r";
            default:
                return file.getLineSeparator() != null ? file.getLineSeparator() : "\n";
        }
    }

    private static byte[] encode(CharSequence text, String separator, String charset, boolean byteOrderMark) {
        // "UTF-16" writes a byte order mark of its own.
        String s = byteOrderMark && charset.startsWith("UTF") && !"UTF-16".equals(charset) ? "\uFEFF" + text : text.toString();
        if (!"\n".equals(separator)) {
            s = s.replace("\n", separator);
        }
        return s.getBytes(Charset.forName(charset));
    }

    /** The charset of the bytes: by their byte order mark, as UTF-8 when they decode as such, or as the detector guesses. */
    public static String detectCharset(byte[] data) {
        if (data.length >= 3 && (data[0] & 0xff) == 0xEF && (data[1] & 0xff) == 0xBB && (data[2] & 0xff) == 0xBF) {
            return "UTF-8";
        }
        if (data.length >= 2 && (data[0] & 0xff) == 0xFE && (data[1] & 0xff) == 0xFF) {
            return "UTF-16BE";
        }
        if (data.length >= 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xFE) {
            return "UTF-16LE";
        }
        try {
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            // not UTF-8
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            android.icu.text.CharsetDetector detector = new android.icu.text.CharsetDetector();
            detector.setText(data);
            android.icu.text.CharsetMatch match = detector.detect();
            if (match != null && Charset.isSupported(match.getName())) {
                return match.getName();
            }
        }
        return "ISO-8859-1";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
