package com.dorlera.security;

import com.dorlera.util.Validator;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

/**
 * Input stream that reads Base64 text from the stream it wraps and gives the decoded bytes.
 * Line breaks and other characters outside the Base64 alphabet are skipped.
 */
public class Base64InputStream extends FilterInputStream {

    /**
     * Creates a stream decoding the Base64 text of the stream given.
     *
     * @param in the stream holding Base64 text
     * @throws IllegalArgumentException if {@code in} is null
     */
    public Base64InputStream(final InputStream in) {
        // The null check runs inside the super call because nothing may come before it. The MIME
        // decoder is what skips line breaks and characters outside the alphabet.
        super(Base64.getMimeDecoder().wrap(checked(in)));
    }

    private static InputStream checked(final InputStream in) {
        Validator.notNull("in", in);
        return in;
    }
}
