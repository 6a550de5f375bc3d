package org.talleto.spring;

import org.talleto.addon.exception.LicenseException;

/**
 * A part of the server that verifies a new license before it is installed and acts once it is loaded.
 */
public interface LicenseEventListener {

    /**
     * Throwing LicenseException refuses the key.
     */
    void verifyLicense(String licenseKeyHash) throws LicenseException;

    void onLicenseLoaded();
}
