package com.dorlera.security;

import com.dorlera.util.Validator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * {@link Base64Encoder} that appends standard Base64 text to a {@link StringBuilder}.
 */
public class Base64StringEncoder implements Base64Encoder {

    private final OutputStream target;
    private final boolean wrapLines;
    /**
     * Not final: replaced after each flush, since a closed wrapping stream cannot be written to
     * again.
     */
    private OutputStream encoder;

    /**
     * Creates an encoder writing into the builder given.
     *
     * @param out       the builder the encoded text is appended to
     * @param wrapLines true to break the text into lines of 76 characters (MIME style); false for
     *                  one unbroken line, as a data URI needs
     * @throws IllegalArgumentException if {@code out} is null
     */
    public Base64StringEncoder(final StringBuilder out, final boolean wrapLines) {
        Validator.notNull("out", out);
        this.wrapLines = wrapLines;
        // The encoded bytes are all ASCII, so each byte is one character.
        this.target = new OutputStream() {
            @Override
            public void write(final int b) {
                // The mask keeps only the low byte, 0 to 255, so each encoded byte becomes one
                // ASCII character.
                out.append((char) (b & 0xFF));
            }
        };
        this.encoder = newEncoder();
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalArgumentException if {@code data} is null
     */
    @Override
    public void encode(final byte[] data) throws IOException {
        Validator.notNull("data", data);
        encoder.write(data);
    }

    @Override
    public void flush() throws IOException {
        // Closing the wrapping stream writes the held-back bytes and the padding; the builder is
        // left open and a fresh run starts for any later bytes.
        encoder.close();
        encoder = newEncoder();
    }

    private OutputStream newEncoder() {
        // The MIME encoder breaks lines at 76 characters with CRLF. The basic encoder writes one
        // unbroken line.
        final Base64.Encoder base64 = wrapLines ? Base64.getMimeEncoder() : Base64.getEncoder();
        return base64.wrap(target);
    }
}
