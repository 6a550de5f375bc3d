/*
 * Holds a version name, as VersionProvider reads it for the running server.
 */
package org.talleto.version;

public class VersionDetails {
    private final String versionName;

    public VersionDetails(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionName() {
        return versionName;
    }
}
