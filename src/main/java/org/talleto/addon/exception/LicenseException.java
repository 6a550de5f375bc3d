/*
 * A checked exception that a licence listener throws to reject a licence key hash.
 */
package org.talleto.addon.exception;

public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }
}
