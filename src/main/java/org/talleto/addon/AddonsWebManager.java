package org.talleto.addon;

import java.util.List;
import java.util.Set;

/**
 * The add-ons and licence manager as the web layer calls it.
 */
public interface AddonsWebManager {

    boolean isAdminPageAccessible();

    /**
     * Null excludes nothing; the tests get the list sorted by name.
     */
    List<AddonInfo> getInstalledAddons(Set<String> excludedAddonNames);

    List<String> getEnabledAddonNames();

    String getLicenseRequiredMessage(String registerLink);

    /**
     * In the tests the action runs only when merge is false.
     */
    void onNoInstalledLicense(boolean merge, NoInstalledLicenseAction action);

    String getFooterMessage(boolean isAdmin);

    FooterMessage getLicenseFooterMessage();
}
