package org.talleto.license.codec;

import org.talleto.license.License;

/**
 * Stand-in for the licence library's codec. The vendor's signed keys can't be verified here, so it refuses
 * every key: none decodes into a License and none is a partner key.
 */
public final class LicenseCodec {

    private LicenseCodec() {
    }

    public static License decode(String key) {
        return null;
    }

    public static boolean isPartner(String key) {
        return false;
    }
}
