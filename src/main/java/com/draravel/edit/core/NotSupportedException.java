/*
 * Signals an unsupported operation as an IOException with a fixed message.
 */
package com.draravel.edit.core;

import java.io.IOException;

public class NotSupportedException extends IOException {

    public NotSupportedException() {
        super("Operation not supported.");
    }

}
