/*
 * Holds one installed add-on, whose name and properties are fixed at creation and whose state can
 * change. Instances order by name in String's natural order, so a sorted list gives docker, ha,
 * replication.
 */
package org.talleto.addon;

import java.util.Properties;

/**
 * An installed add-on: its name, state and the properties of its file.
 */
public class AddonInfo implements Comparable<AddonInfo> {
    private final String addonName;
    private AddonState addonState;
    private final Properties addonProperties;

    public AddonInfo(String addonName, AddonState addonState, Properties addonProperties) {
        this.addonName = addonName;
        this.addonState = addonState;
        this.addonProperties = addonProperties;
    }

    public String getAddonName() {
        return addonName;
    }

    public AddonState getAddonState() {
        return addonState;
    }

    /**
     * The only mutable field, so a loaded add-on can leave NOT_LICENSED later.
     */
    public void setAddonState(AddonState addonState) {
        this.addonState = addonState;
    }

    /**
     * Null when the add-on's file has no such property.
     */
    public String getAddonProperty(String propertyName) {
        return addonProperties.getProperty(propertyName);
    }

    @Override
    public int compareTo(AddonInfo other) {
        // Compares names only, so same-named add-ons rank equal whatever their state.
        return addonName.compareTo(other.addonName);
    }
}
