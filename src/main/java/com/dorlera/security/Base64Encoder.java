package com.dorlera.security;

import java.io.IOException;

/**
 * Writes bytes as Base64 text to a destination chosen by the implementation.
 */
public interface Base64Encoder {

    /**
     * Encodes the bytes given, after any bytes encoded before. Bytes that do not yet fill a whole
     * group of three may be held back until the next call or {@link #flush()}.
     *
     * @param data the bytes to encode
     * @throws IOException if writing the encoded text fails
     */
    void encode(byte[] data) throws IOException;

    /**
     * Writes out any bytes held back, with Base64 padding, and ends the current encoded run.
     *
     * @throws IOException if writing the encoded text fails
     */
    void flush() throws IOException;
}
