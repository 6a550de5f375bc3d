package org.talleto.license.codec;

import java.util.Arrays;

/**
 * Stand-in for the licence library's hidden string. It decodes nothing: its text is the hash code of the
 * encoded words as a decimal number, which keeps what they hide opaque.
 */
public final class EncodedString {
    private final long[] words;

    public EncodedString(long[] words) {
        this.words = words.clone();
    }

    @Override
    public String toString() {
        return Integer.toString(Arrays.hashCode(words));
    }
}
