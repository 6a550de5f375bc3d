/*
 * Add-on types, each carrying the lower-case name its installed add-on goes by.
 */
package org.talleto.addon;

public enum AddonType {
    HA("ha"), FILESTORE("filestore");

    private final String addonName;

    AddonType(String addonName) {
        this.addonName = addonName;
    }

    public String getAddonName() {
        return addonName;
    }
}
