package unnamed;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The charsets that a file can be opened with.
 */
public final class EncodingUtils {

    /** A charset by its name; labelRes is a localized name, -1 for none. */
    public static class EncodingInfo {
        public final int labelRes;
        public final String label;

        public EncodingInfo(int labelRes, String label) {
            this.labelRes = labelRes;
            this.label = label;
        }
    }

    private EncodingUtils() {
    }

    /** Every charset the system has, by name. */
    public static List<EncodingInfo> getEncodings() {
        List<EncodingInfo> encodings = new ArrayList<>();
        for (String name : Charset.availableCharsets().keySet()) {
            encodings.add(new EncodingInfo(-1, name));
        }
        return encodings;
    }
}
