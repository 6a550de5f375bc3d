/*
 * Tracks the installed license and the state of each installed add-on, and turns them into lock
 * decisions, footer and detail texts, and cluster verification results. The add-on map is injected
 * first through setContext, then initialize loads the license before computing add-on states,
 * because every state rule reads the license; installLicense repeats that order after listeners
 * accept the new key hash. The AddonInfo objects in the map are shared and changed in place by
 * getInstalledAddons, updateAddonStates and updateAddonState, so later reads see those writes.
 * Cluster checks compare this node's key hash, server id, version and running mode with the active
 * members reported by the servers service, and verifyAllArtifactoryServers takes the context
 * offline when they fail.
 */
package org.talleto.addon;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.exception.LicenseException;
import org.talleto.addon.license.VerificationResult;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.request.ArtifactoryResponse;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.ArtifactoryHome;
import org.talleto.license.License;
import org.talleto.license.codec.EncodedString;
import org.talleto.security.ArtifactoryPermission;
import org.talleto.spring.LicenseEventListener;
import org.talleto.state.ArtifactoryServerState;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.model.ArtifactoryServerRole;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Marked primary so that this bean is the one injected when other beans of the same interfaces
 * also exist.
 */
@Component
@Primary
public class AddonsManagerImpl implements AddonsManager, AddonsWebManager {
    private static final Logger log = LoggerFactory.getLogger(AddonsManagerImpl.class);

    private ArtifactoryContext context;
    /**
     * Separate logger for license installation failures, named by an EncodedString; the warnings
     * and traces in installLicense go here and not to log.
     */
    private final static Logger licenseLog = LoggerFactory.getLogger(new EncodedString(new long[]{2731559786009819271L,
            -1294798864979958372L, 493539018728922049L, -7676131744833282422L, 5840148757141871421L,
            -9166198372908531643L}).toString());
    /**
     * Cutoff in milliseconds, parsed once when the class loads; isValidAfterCutoff compares
     * license end times with it, and a string that is not a number makes class initialization
     * fail.
     */
    private final static long validUntilCutoff = Long.parseLong(new EncodedString(
            new long[]{-8300043247752692349L, -342878895434788996L, -2500377551534146873L}).toString());
    /**
     * Path prefixes blocked by interceptRestResponse while locked; matching uses startsWith, so
     * "npm-local/pkg" matches "npm", and no entry is a prefix of another, so a path matches at
     * most one.
     */
    private static final String[] packageTypes = {"nuget", "npm", "yum", "deb", "docker", "gems", "pypi", "vcs"};

    /**
     * Built from the context in setContext; the map itself is immutable, but the state of each
     * AddonInfo value is rewritten in place.
     */
    private ImmutableMap<String, AddonInfo> addons;

    private LicenseProvider licenseProvider = new LicenseProvider();

    @Autowired
    private ArtifactoryServersCommonService serversService;

    /**
     * Runs after injection, so context and addons are already set; the reload must come first
     * because updateAddonStates changes nothing unless a license is installed.
     */
    @PostConstruct
    private void initialize() {
        // initialize licence provider as early as possible
        reloadLicense();

        // Upon start up all add-ons are enabled and supported according their license type
        // and working mode.
        updateAddonStates();
    }

    public String getLicenseKey() {
        return licenseProvider.a();
    }

    /**
     * Null when no License is available, so callers must handle a missing date.
     */
    public Date getLicenseValidUntil() {
        License license = licenseProvider.b();
        return (license != null) ? license.getValidUntil() : null;
    }

    /**
     * Built from the installed key and License; this is the value compared with other cluster
     * members in verifyAllArtifactoryServers.
     */
    @Override
    public String getLicenseKeyHash() {
        return computeLicenseKeyHash(licenseProvider.a(),licenseProvider.b());
    }

    /**
     * Result is the 40-character SHA-1 hex of the key plus one type digit; a null or blank key is
     * hashed as the empty string and a null License counts as OSS, so a TRIAL license for key
     * "abc" yields sha1Hex("abc") followed by "1", 41 characters.
     */
    protected String computeLicenseKeyHash(String key,License license) {
        if (StringUtils.isBlank(key)) {
            key = "";
        }
        StringBuilder hashedKey = new StringBuilder(DigestUtils.sha1Hex(key));
        // last char correspond to license type : 0-OSS 1-TRIAL 2-COMMERCIAL 3-HA
        License.Type type = (license != null) ? license.getType() : License.Type.OSS;
        // A type outside these four appends no digit, leaving a 40-character hash that none of the
        // suffix checks in this class will match.
        if (License.Type.OSS.equals(type)) {
            hashedKey.append("0");
        } else if (License.Type.TRIAL.equals(type)) {
            hashedKey.append("1");
        } else if (License.Type.COMMERCIAL.equals(type)) {
            hashedKey.append("2");
        } else if (License.Type.HA.equals(type)) {
            hashedKey.append("3");
        }

        return hashedKey.toString();
    }

    /**
     * Suffix "3" (HA) and "1" (trial) both count, matching isHaLicensed; an empty string gives
     * false, and a null key throws NullPointerException at length().
     */
    @Override
    public boolean isLicenseKeyHashHAType(String key) {
        boolean isHA = false;
        if (key.length() > 0) {
            String lastChar = key.substring(key.length() - 1, key.length());
            isHA = ("3".equals(lastChar) || "1".equals(lastChar)) ? true : false;
        }

        return isHA;
    }

    public String getProductName() {
        return "Artifactory Pro";
    }

    /**
     * The given link becomes the href of the anchor in the returned HTML text.
     */
    @Override
    public String getLicenseRequiredMessage(String registerLink) {
        return String.format("Add-ons are currently disabled. To enable add-ons you need to enter your " +
                "<a href='%s'>License Key</a> first.", registerLink);
    }

    /**
     * The action runs only when no license is installed and merge is false; with merge true it
     * never runs.
     */
    @Override
    public void onNoInstalledLicense(boolean merge, NoInstalledLicenseAction action) {
        if (!isLicenseInstalled() && !merge) {
            action.act();
        }
    }

    /**
     * Open to admins, to users with MANAGE permission, and to anyone while no license is
     * installed; the AuthorizationService is looked up from the context on each call.
     */
    @Override
    public boolean isAdminPageAccessible() {
        AuthorizationService authService = context.beanForType(AuthorizationService.class);
        return authService.isAdmin() || authService.hasPermission(ArtifactoryPermission.MANAGE) || !isLicenseInstalled();
    }

    /**
     * Returns a three-element array in fixed order: licensee, formatted end date, type label;
     * without a License it is empty licensee, empty date and "N/A".
     */
    public String[] getLicenseDetails() {
        License license = licenseProvider.b();
        String licenseType;
        String validUntil;
        String licensedTo;
        if (license != null) {
            switch (license.getType()) {
                case TRIAL: {
                    licenseType = "Trial";
                    break;
                }
                case COMMERCIAL: {
                    licenseType = "Commercial";
                    break;
                }
                case OSS: {
                    licenseType = "Open Source";
                    break;
                }
                case HA: {
                    licenseType = "High Availability";
                    break;
                }
                default: {
                    licenseType = "N/A";
                }
            }
            // A new formatter per call keeps SimpleDateFormat, which is not thread safe, from
            // being shared across requests; the pattern gives an abbreviated English month, an
            // unpadded day and a four-digit year.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.US);
            validUntil = sdf.format(license.getValidUntil());
            licensedTo = licenseeName();
        } else {
            licenseType = "N/A";
            validUntil = "";
            licensedTo = "";
        }

        return new String[]{licensedTo, validUntil, licenseType};
    }

    /**
     * Only error, invalidKey and converting stop here unchanged; for any other result the key is
     * installed and that same result is returned.
     */
    public VerificationResult installLicense(String license) {
        try {
            VerificationResult verificationResult = isLicenseKeyValid(license);
            if (verificationResult == VerificationResult.error || verificationResult == VerificationResult.invalidKey
                    || verificationResult == VerificationResult.converting) {
                return verificationResult;
            } else {
                // Listeners see the new key hash before anything is installed, and onLicenseLoaded
                // runs only after add-on states are updated, so listeners observe the new states.
                Collection<LicenseEventListener> licenseEventListeners = context.beansForType(LicenseEventListener.class).values();
                License currentLicense = licenseProvider.a(license);
                // Hash of the new key and the License parsed from it, not of the installed one.
                String LicenseKeyHash = computeLicenseKeyHash(license,currentLicense);
                for (LicenseEventListener licenseEventListener : licenseEventListeners) {
                   licenseEventListener.verifyLicense(LicenseKeyHash);
                }
                licenseProvider.installLicense(license);
                updateAddonStates();
                for (LicenseEventListener licenseEventListener : licenseEventListeners) {
                     licenseEventListener.onLicenseLoaded();
                }
            }
            return verificationResult;
        } catch (LicenseException e) {
            // LicenseException is logged at warn and IOException only at debug; both keep the
            // stack trace at trace level and report error.
            licenseLog.warn("License installation error: {}", e.getMessage());
            licenseLog.trace("License installation error: " + e.getMessage(), e);
            return VerificationResult.error;
        } catch (IOException e) {
            licenseLog.debug("License installation error: {}", e.getMessage());
            licenseLog.trace("License installation error: " + e.getMessage(), e);
            return VerificationResult.error;
        }
    }

    /**
     * Has a side effect: when the license is not HA or trial, the "ha" and "filestore" entries are
     * set to NOT_LICENSED in the shared map, which isAddonSupported and getEnabledAddonNames then
     * also see; nothing here sets them back.
     */
    @Override
    public List<AddonInfo> getInstalledAddons(Set<String> excludedAddonNames) {
        List<AddonInfo> addonInfos = Lists.newArrayList();

        if (addons.containsKey("ha") && !isHaLicensed()) {
            addons.get("ha").setAddonState(AddonState.NOT_LICENSED);
        }

        if (addons.containsKey("filestore") && !isHaLicensed()) {
            addons.get("filestore").setAddonState(AddonState.NOT_LICENSED);
        }

        // A null or empty exclusion set returns every add-on; otherwise names are matched against
        // the map keys.
        if (excludedAddonNames == null || excludedAddonNames.isEmpty()) {
            // all addon info
            addonInfos.addAll(addons.values());
        } else {
            for (Map.Entry<String, AddonInfo> entry : addons.entrySet()) {
                if (!excludedAddonNames.contains(entry.getKey())) {
                    addonInfos.add(entry.getValue());
                }
            }
        }
        // Ordered by AddonInfo's natural ordering, not by map order.
        Collections.sort(addonInfos);
        return addonInfos;
    }

    @Override
    public List<String> getEnabledAddonNames() {
        List<String> addonNames = Lists.newArrayList();

        // With no license the list is empty whatever states are stored.
        if (isLicenseInstalled()) {
            for (AddonInfo addonInfo : addons.values()) {
                if (addonInfo.getAddonState().equals(AddonState.ACTIVATED)) {
                    addonNames.add(addonInfo.getAddonName());
                }
            }
        }

        return addonNames;
    }

    /**
     * Finds one or two beans of the type, then picks the non-default one when licensed and the
     * default one otherwise.
     */
    public <T extends Addon> T addonByType(Class<T> addonType) {
        Map<String, T> addonFactories = findAddonFactories(addonType);
        return selectAddon(addonFactories.values(), addonType, isLicenseInstalled());
    }

    public boolean isLicenseInstalled() {
        return licenseProvider.d();
    }

    public boolean isAddonSupported(AddonType addonType) {
        AddonInfo addonInfo = addons.get(addonType.getAddonName());
        // Unknown names give false rather than an exception; only the stored state is consulted,
        // not the license.
        return (addonInfo != null) && addonInfo.getAddonState().equals(AddonState.ACTIVATED);
    }

    @Override
    public boolean isHaLicensed() {
        // Trial licenses count as HA here, so a trial unlocks the "ha" and "filestore" add-ons.
        if (isLicenseInstalled() &&
                (licenseProvider.b().getType().equals(License.Type.HA)
                        || licenseProvider.b().getType().equals(License.Type.TRIAL))) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public boolean lockdown() {
        return (context.isOffline() || isLocked()) ? true : false;
    }

    /**
     * The installed check comes first because the later checks read the License; expired non-trial
     * licenses do not lock here, only expired trials and licenses ending on or before the cutoff.
     */
    private boolean isLocked() {
        if (!isLicenseInstalled()) {
            return true;
        }
        if (isTrialExpired()) {
            return true;
        }
        if (!isValidAfterCutoff(licenseProvider.b())) {
            return true;
        }
        return false;
    }

    public String getAddonProperty(String addonType, String propertyName) {
        AddonInfo addonInfo = addons.get(addonType);
        if (addonInfo == null) {
            // Unknown add-on names are an argument error, not a null result.
            throw new IllegalArgumentException("The add-on '" + addonType + "' could not be found.");
        }
        return addonInfo.getAddonProperty(propertyName);
    }

    /**
     * Called during injection with the application context; the cast fails with ClassCastException
     * for any other context type.
     */
    @Autowired
    private void setContext(ApplicationContext context) throws BeansException {
        this.context = (ArtifactoryContext) context;
        addons = this.context.getConfigPaths().getInstalledAddonPaths();
    }

    private boolean isTrialExpired() {
        // Only trial licenses count; an expired license of any other type returns false.
        if (isLicenseExpired() && License.Type.TRIAL.equals(licenseProvider.b().getType())) {
            return true;
        }

        return false;
    }

    private boolean isValidAfterCutoff(License license) {
        // Both parts must hold: the parsed cutoff must exceed the fixed constant, and the license
        // must end strictly after the cutoff; if the cutoff is not above the constant, every
        // license fails, so isLocked is true and isLicenseKeyValid returns invalidKey.
        if ((validUntilCutoff > 1274803121468L) && license.getValidUntil().getTime() > validUntilCutoff) {
            return true;
        }

        return false;
    }


    /**
     * Rejects the request when locked and the artifact path starts with one of the package types
     *
     * @param response        The response to update
     * @param artifactoryPath The artifact path
     * @throws IOException if cannot send the error response
     */
    @Override
    public void interceptRestResponse(ArtifactoryResponse response, String artifactoryPath) throws IOException {
        // Only the lock is checked here; the offline check happens inside interceptResponse once a
        // prefix matches, and paths outside the package types pass even while locked.
        if (isLocked()) {
            for (String type : packageTypes) {
                if (artifactoryPath.startsWith(type)) {
                    interceptResponse(response);
                }
            }

        }

    }

    @Override
    public void interceptResponse(ArtifactoryResponse response) throws IOException {
        // Offline and locked are checked independently of each other.
        if (context.isOffline()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN,
                    "Artifactory is in offline state. For more details please check the logs!", log);
        }

        if (isLocked()) {
            // The trial text appears only for an expired trial; every other locked case, including
            // a cutoff failure, gets the no-license text.
            if (isTrialExpired()) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN,
                        "Trial license expired!", log);
            } else {
                response.sendError(HttpServletResponse.SC_FORBIDDEN,
                        "No license installed!", log);
            }
        }

    }

    @Override
    public String getFooterMessage(boolean isAdmin) {
        // Partner licenses take precedence over every other footer rule.
        if (isPartnerLicense()) {
            License license = licenseProvider.b();
            // With no License, a fixed company name is shown instead.
            String licensedTo = (license != null) ? license.getCompany() : "Example Partner Inc";
            return "Licensed to " + licensedTo;
        }

        if (!isLicenseInstalled()) {
            return ("No license installed.");
        }

        StringBuilder builder = new StringBuilder();
        // OSS licenses get an empty footer; every other type shows the licensee chosen by
        // licenseeName.
        switch (licenseProvider.b().getType()) {
            case OSS: {
                builder.append("");
                break;
            }
            default: {
                builder.append("Licensed to ").append(licenseeName());
            }
        }
        return builder.toString();
    }

    @Override
    public FooterMessage getLicenseFooterMessage() {
        // Checks run in order: partner gives null, a missing License gives a warning for everyone,
        // then an HA node without a running primary gives an admin warning, then the expiry
        // windows.
        if (isPartnerLicense()) {
            return null;
        }
        if (licenseProvider.b() == null) {
            return FooterMessage.createWarning(
                    String.format("No license found. If you have a license %s to activate. To acquire a " +
                            "license visit our %s or contact %s.", registerLink("click here"),
                            buyNowLink("website"), mailtoLink("sales@vendor.example")),
                    FooterMessage.FooterMessageVisibility.all);
        }
        // Failures while asking for the running primary are logged and the expiry checks still
        // run.
        try {
            if (ArtifactoryHome.get().isHaConfigured() && serversService.getRunningHaPrimary() == null) {
                return FooterMessage.createWarning("Artifactory " + getArtifactoryRunningMode() + " is running without primary node.",
                        FooterMessage.FooterMessageVisibility.admin);
            }
        } catch (Exception e) {
            log.error("Could not verify running primary", e);
        }
        StringBuilder builder = new StringBuilder();
        License.Type type = licenseProvider.b().getType();
        int days = daysUntilExpiry();
        // Trials warn within 10 days, other types within 30; a commercial license with 20 days
        // left gets the default admin notice, while a trial with 20 days left falls through to
        // null.
        boolean isSoonToBeExpired = License.Type.TRIAL.equals(type) ? days < 10 : days < 30;

        if (!isLicenseExpired() && isSoonToBeExpired) {
            switch (type) {
                case TRIAL: {
                    builder.append("Your Artifactory Trial license will expire in ")
                            .append(days).append(" day(s). ");
                    builder.append("To purchase a license ").append(buyNowLink("click here")).
                            append(" or contact ").append(mailtoLink("sales@vendor.example"));
                    return FooterMessage.createWarning(builder.toString(), FooterMessage.FooterMessageVisibility.admin);
                }
                case OSS: {
                    builder.append("Your Artifactory Open Source license will expire in ")
                            .append(days).append(" day(s). ");
                    builder.append(" To renew your license please contact ").append(mailtoLink("sales@vendor.example"));
                    return FooterMessage.createinfo(builder.toString(), FooterMessage.FooterMessageVisibility.admin);
                }
                case HA: {
                    builder.append("Your Artifactory Enterprise license will expire in ")
                            .append(days).append(" day(s). ");
                    builder.append("To renew your license please contact ").append(mailtoLink("sales@vendor.example"));
                    return FooterMessage.createinfo(builder.toString(), FooterMessage.FooterMessageVisibility.admin);
                }
                default: {
                    builder.append("Your Artifactory license will expire in ")
                            .append(days).append(" day(s). ");
                    builder.append("To renew your license please contact ").append(mailtoLink("sales@vendor.example"));
                    return FooterMessage.createinfo(builder.toString(), FooterMessage.FooterMessageVisibility.admin);
                }
            }
        } else if (isLicenseExpired()) {
            switch (type) {
                case TRIAL: {
                    builder.append("Your Artifactory Trial license has expired. ");
                    builder.append("To purchase a license ").append(buyNowLink("click here"))
                            .append(" or contact ").append(mailtoLink("sales@vendor.example"));
                    return FooterMessage.createWarning(builder.toString(), FooterMessage.FooterMessageVisibility.user);
                }
                case OSS: {
                    builder.append("Your Artifactory Open Source license has expired. ");
                    builder.append("To renew a license ").append(buyNowLink("click here")).
                            append(" or contact ").append(mailtoLink("sales@vendor.example"));
                    return FooterMessage.createinfo(builder.toString(), FooterMessage.FooterMessageVisibility.admin);
                }
                case HA: {
                    builder.append("Your Artifactory Enterprise license has expired. ");
                    builder.append("To renew your license please contact ").append(mailtoLink("sales@vendor.example"));
                    return FooterMessage.createinfo(builder.toString(), FooterMessage.FooterMessageVisibility.user);
                }
                default: {
                    builder.append("Your Artifactory license has expired. ");
                    builder.append("To renew your license please contact ").append(mailtoLink("sales@vendor.example"));
                    return FooterMessage.createinfo(builder.toString(), FooterMessage.FooterMessageVisibility.user);
                }
            }
        }
        // Reached when the license is not expired and outside its warning window.
        return null;
    }

    /**
     * Used only for the "ha" add-on; DISABLED stays untouched, and otherwise the state is
     * ACTIVATED when HA licensed and HA configured, NOT_CONFIGURED when HA licensed only, and
     * NOT_LICENSED otherwise.
     */
    private void updateAddonState(AddonInfo addonInfo) {
        ArtifactoryHome artifactoryHome = ArtifactoryHome.get();
        if  (AddonState.DISABLED.equals(addonInfo.getAddonState())) {
            return;
        }

        if (isHaLicensed() && artifactoryHome.isHaConfigured()) {
            addonInfo.setAddonState(AddonState.ACTIVATED);
        } else if (isHaLicensed()) {
            addonInfo.setAddonState(AddonState.NOT_CONFIGURED);
        } else {
            addonInfo.setAddonState(AddonState.NOT_LICENSED);
        }
    }

    /**
     * 86,400,000 milliseconds, computed in int arithmetic, which is still below the int maximum.
     */
    private static final long millisPerDay = 24 * 60 * 60 * 1000;

    /**
     * @return The number of days left before the current license expires, or zero if already expired
     */
    private int daysUntilExpiry() {
        long now = System.currentTimeMillis();
        long endTime = licenseProvider.b().getValidUntil().getTime();
        return (int) Math.max(0, (endTime - now) / millisPerDay);
    }

    private String licenseeName() {
        License license = licenseProvider.b();
        // Precedence is subject, then company, then first and last name, then "N/A".
        if (StringUtils.isNotBlank(license.getSubject())) {
            return license.getSubject();
        } else if (StringUtils.isNotBlank(license.getCompany())) {
            return license.getCompany();
        } else if (StringUtils.isNotBlank(license.getFirstName())) {
            return license.getFirstName() + " " + license.getLastName();
        } else {
            return "N/A";
        }
    }

    private void reloadLicense() {
        licenseProvider.c();
    }

    private void updateAddonStates() {
        // Without a license nothing changes and states stay as loaded; every non-disabled add-on
        // except "ha", "filestore" included, becomes ACTIVATED, though getInstalledAddons may
        // later downgrade "filestore".
        if (isLicenseInstalled()) {
            // non-HA add-ons are activated, the HA add-on depends on license type and configuration
            for (AddonInfo addonInfo : addons.values()) {
                if (!AddonState.DISABLED.equals(addonInfo.getAddonState())) {
                    if (!"ha".equals(addonInfo.getAddonName())) {
                        addonInfo.setAddonState(AddonState.ACTIVATED);
                    } else {
                        updateAddonState(addonInfo);
                    }
                }
            }
        }
    }

    public boolean isLicenseExpired() {
        return licenseProvider.e();
    }

    /**
     * Accepts exactly one or two beans, a default and a licensed one; zero or more than two throw
     * IllegalStateException.
     */
    private <T extends Addon> Map<String, T> findAddonFactories(Class<T> type) {
        Map<String, T> beans = context.beansForType(type);
        if (beans == null || beans.isEmpty()) {
            throw new IllegalStateException("No addon found for type " + type);
        } else if (beans.size() > 2) {
            throw new IllegalStateException("Found more than two add-on factories for " + type + " : " +
                    beans.keySet());
        }
        return beans;
    }

    /**
     * When licensed, the first non-default bean in iteration order wins; otherwise the default is
     * returned, the last one if several are marked default, and having none throws even if a
     * non-default exists.
     */
    private <T extends Addon> T selectAddon(Collection<T> addonFactories, Class<T> type,
            boolean isLicenseInstalled) {
        T defaultFactory = null;
        for (T factory : addonFactories) {
            if (factory.isDefault()) {
                defaultFactory = factory;
            } else {
                if (isLicenseInstalled) {
                    //Return the first which is not the default one
                    return factory;
                }
            }
        }
        if (defaultFactory == null) {
            throw new IllegalStateException("Did not find default add-on for " + type);
        }
        return defaultFactory;
    }

    /**
     * The address is both the link target and the visible text.
     */
    private String mailtoLink(String email) {
        return "<a href='mailto:" + email + "'>" + email + "</a>";
    }

    /**
     * Anchor opening in a new window, used by the purchase prompts in getLicenseFooterMessage.
     */
    private String buyNowLink(String link) {
        String url = "https://www.vendor.example/artifactory/buy-now/";
        url += "#Pro";
        return "<a target='_blank' href='" + url + "'>" + link + "</a>";
    }

    /**
     * Hash-prefixed link, so the route stays inside the web UI rather than loading a new page.
     */
    private String registerLink(String link) {
        String url = "/admin/configuration/register_pro";
        return "<a href='#" + url + "'>" + link + "</a>";
    }

    private String licensesLink(String link) {
        String url = "https://www.vendor.example/artifactory/licenses/";
        return "<a target='_blank' href='" + url + "'>" + link + "</a>";
    }


    private String evaluateLink(String text) {
        return "<a target=\"_blank\" href=\"https://secure.hosted" +
                ".example/registration/purchaseaddons.html?paymentType=evaluate\">" +
                text + "</a>";
    }

    @Override
    public ArtifactoryRunningMode getArtifactoryRunningMode() {
        // Depends only on the home configuration, not on the license type.
        return ArtifactoryHome.get().isHaConfigured() ? ArtifactoryRunningMode.HA : ArtifactoryRunningMode.PRO;
    }


    @Override
    public boolean isPartnerLicense() {
            return licenseProvider.isPartnerLicense();
      }


    /**
     * Uses the installed key's hash; the context goes offline on any non-valid result, and the
     * result is returned either way.
     */
    @Override
    public VerificationResult verifyAllArtifactoryServers() {
        //check duplicate licenses between all servers  and state for all members
        VerificationResult isFullyVerified =  isMemberFullyVerified(getLicenseKeyHash());
        if (!isFullyVerified.isValid()) {
            log.info("Changing Artifactory state to offline. Reason: " + isFullyVerified.showMassage());
            context.setOffline();
        }
        return isFullyVerified;
    }


    //check duplicate licenses between all servers  and state for this members
    public VerificationResult isMemberFullyVerified(String LicenseKeyHash){
         // Every check runs on each call, but only one path feeds the result: on an HA-configured
         // node the combined checks, otherwise only the standalone check.
         List<ArtifactoryServer> members = serversService.getOtherActiveMembers();
         VerificationResult isLicenseInstalled = verifyLicenseInstalled();
         VerificationResult isPrimaryVersionMatch = verifyPrimaryVersion(members);
         VerificationResult isNotConverting = verifyNotConverting(members);
         VerificationResult isUniqueServerId = verifyUniqueServerId();
         VerificationResult isLicenseUnique = verifyDuplicateLicenses(LicenseKeyHash, members);
         VerificationResult isHaMode = verifyRunningMode(members, LicenseKeyHash);
         // Valid only for a node that is not HA configured and sees no other active members.
         VerificationResult isStandAloneMode = verifyStandaloneMode(members);
         VerificationResult isValidToUpdate = VerificationResult.and(
                 isLicenseInstalled, isPrimaryVersionMatch, isNotConverting,isUniqueServerId, isLicenseUnique, isHaMode);
         VerificationResult isClusterMode = ArtifactoryHome.get().isHaConfigured() ? isValidToUpdate : isStandAloneMode;
         return isClusterMode;
    }

    private VerificationResult verifyLicenseInstalled() {
        // noLicense when the provider yields no License.
        return (licenseProvider.b() != null) ? VerificationResult.valid : VerificationResult.noLicense;
    }

    /**
     *  check if licenseKey is valid to update by calling verify cluster and standAlone
     * @param licenseKey string
     * @return the verification result
     */
    public VerificationResult isLicenseKeyValid(String licenseKey) {
        VerificationResult isPrimaryVersionMatch;
        VerificationResult isNotConverting;
        VerificationResult isLicenseUnique;
        VerificationResult isHaMode;
        VerificationResult isStandAloneMode;
        VerificationResult isValidToUpdate;

        // Blank keys are rejected before any parsing or cluster lookup.
        if (StringUtils.isBlank(licenseKey)) {
            return VerificationResult.invalidKey;
        }
        // Parses the candidate key without installing it, so the hash reflects the new license
        // type.
        License license =licenseProvider.a(licenseKey);
        String licenseKeyHash = computeLicenseKeyHash(licenseKey,license);
        List<ArtifactoryServer> members = serversService.getOtherActiveMembers();
        isPrimaryVersionMatch = verifyPrimaryVersion(members);
        isNotConverting = verifyNotConverting(members);
        isLicenseUnique = verifyDuplicateLicenses(licenseKeyHash, members);
        isHaMode = verifyRunningMode(members, licenseKeyHash);
        isStandAloneMode = verifyStandaloneMode(members);
        // Unlike isMemberFullyVerified, the installed-license and unique-server-id checks are not
        // part of this combination.
        isValidToUpdate = VerificationResult.and(
                isPrimaryVersionMatch, isNotConverting, isLicenseUnique, isHaMode);
        VerificationResult isClusterMode=ArtifactoryHome.get().isHaConfigured() ? isValidToUpdate : isStandAloneMode;
        // A key that does not parse, or that ends on or before the cutoff, is rejected regardless
        // of the cluster result.
        if (license == null) {
            return VerificationResult.error;
        }
        if (!isValidAfterCutoff(license)) {
            return VerificationResult.invalidKey;
        }
        return isClusterMode;



    }

    private VerificationResult verifyPrimaryVersion(List<ArtifactoryServer> members) {
        // Primary and non-HA nodes always pass; a secondary fails only if some PRIMARY member
        // reports a different version name.
        if (isPrimaryOrNonHa()) {
            return VerificationResult.valid;
        }
        String runningVersion = context.getVersionProvider().getRunning().getVersionName();

        for (ArtifactoryServer member : members) {
            if (member.getServerRole() == ArtifactoryServerRole.PRIMARY &&
                    !runningVersion.equals(member.getArtifactoryVersion())) {
                return VerificationResult.notSameVersion;
            }
        }
        return VerificationResult.valid;
    }

    private boolean isPrimaryOrNonHa() {
        ArtifactoryHome home = ArtifactoryHome.get();
        // An HA-configured node with no node properties counts as not primary.
        return !home.isHaConfigured() ||
                (home.getHaNodeProperties() != null && home.getHaNodeProperties().isPrimary());
    }

    private VerificationResult verifyNotConverting(List<ArtifactoryServer> members) {
        // Any converting member blocks validation, whichever node is asking.
        for (ArtifactoryServer member : members) {
            if (member.getServerState() == ArtifactoryServerState.CONVERTING) {
                return VerificationResult.converting;
            }
        }
        return VerificationResult.valid;
    }

    private VerificationResult verifyStandaloneMode(List<ArtifactoryServer> members) {
        if (members.isEmpty() && !ArtifactoryHome.get().isHaConfigured()) {
            return VerificationResult.valid;
        }
        return VerificationResult.runningModeConflict;
    }

    private VerificationResult verifyRunningMode(List<ArtifactoryServer> members, String licenseKeyHash) {
        // Any other member not in HA mode is a conflict; after that a non-HA node is always a
        // conflict, and an HA node needs a hash ending in "3" or "1", so a commercial hash ending
        // in "2" gives haConfiguredNotHaLicense.
        for (ArtifactoryServer member : members) {
            ArtifactoryRunningMode memberRunningMode = member.getArtifactoryRunningMode();
            if(ArtifactoryRunningMode.HA != memberRunningMode) {
                return VerificationResult.runningModeConflict;
            }
        }

        if (ArtifactoryHome.get().isHaConfigured()) {
            if (!licenseKeyHash.endsWith("3") && !licenseKeyHash.endsWith("1")) {
               return VerificationResult.haConfiguredNotHaLicense;
            }
        } else {
            return VerificationResult.runningModeConflict;
        }
        return VerificationResult.valid;
    }

    public VerificationResult verifyUniqueServerId() {
        // Reads all active members, not only the other ones, and compares each id with this node's
        // server id; the first match gives duplicateServerIds.
        for ( ArtifactoryServer artifactoryServer : serversService.getActiveMembers()) {
            if(artifactoryServer.getServerId().equals(context.getServerId())) {
                return VerificationResult.duplicateServerIds;
            }
        }
        return VerificationResult.valid;
    }

    public VerificationResult verifyDuplicateLicenses(String licenseKeyHash, List<ArtifactoryServer> members) {
        // A member with a null hash never matches, because equals with null is false.
        for (ArtifactoryServer member : members) {
            String memberLicenseKeyHash = member.getLicenseKeyHash();
            if(licenseKeyHash.equals(memberLicenseKeyHash)) {
                return VerificationResult.duplicateLicense;
            }
        }
        return VerificationResult.valid;
    }

    @Override
    public boolean isProLicensed(String keyHashCode)
    {
        // Null or empty input is logged and treated as not pro.
        if (Strings.isNullOrEmpty(keyHashCode)) {
            log.debug("No license received, assuming not pro-licensed");
            return false;
        }
        boolean isPro = false;
        if (keyHashCode.length() > 0) {
            String lastChar = keyHashCode.substring(keyHashCode.length() - 1, keyHashCode.length());
            // Suffixes "1", "2" and "3" (trial, commercial, HA) count as pro; an OSS hash ending
            // in "0", or a 40-character hash with no type digit, gives false.
            isPro = ("2".equals(lastChar) || "3".equals(lastChar) || "1".equals(lastChar)) ? true : false;
        }

        return isPro;
    }

  }
