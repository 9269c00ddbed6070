package com.pelvevan.sdk.richmedia;

import java.io.IOException;
import java.io.InputStream;

/**
 * The close button image: close_button.png beside this class, a PNG of 4932 bytes.
 */
class CloseButton {

    static final byte[] array = read();

    private static byte[] read() {
        try (InputStream in = CloseButton.class.getResourceAsStream("close_button.png")) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
