package org.talleto.addon;

/**
 * What the web caller does when no license is installed.
 */
public interface NoInstalledLicenseAction {

    /**
     * Run by onNoInstalledLicense; the tests see it run only without merge.
     */
    void act();
}
