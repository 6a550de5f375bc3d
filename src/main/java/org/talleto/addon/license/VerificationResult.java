package org.talleto.addon.license;

/**
 * The outcome of verifying a license key or this server among the cluster's servers.
 */
public enum VerificationResult {
    valid("Valid"),
    error("License error"),
    invalidKey("Invalid license key"),
    converting("A server is converting"),
    duplicateLicense("Another server uses the same license"),
    noLicense("No license installed"),
    notSameVersion("Not the same version as the primary server"),
    runningModeConflict("Running mode conflict with the other servers"),
    haConfiguredNotHaLicense("HA is configured but the license is not an HA license"),
    duplicateServerIds("Another server uses the same server id");

    private final String message;

    VerificationResult(String message) {
        this.message = message;
    }

    public boolean isValid() {
        return this == valid;
    }

    /**
     * Returns the text given to the constant, e.g. "Invalid license key" for invalidKey.
     */
    public String showMassage() {
        return message;
    }

    /**
     * @return The first result that is not valid, else valid
     */
    public static VerificationResult and(VerificationResult... results) {
        for (VerificationResult result : results) {
            if (!result.isValid()) {
                return result;
            }
        }
        return valid;
    }
}
