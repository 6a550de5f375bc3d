/*
 * Declares the licence and add-on calls that other server parts make. These cover reading and
 * installing the licence key, its hash and licence-type checks, picking an add-on factory by type,
 * locking down and intercepting responses, and verifying this server against the cluster's other
 * servers. The verification methods and installLicense report through a VerificationResult.
 */
package org.talleto.addon;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.talleto.addon.license.VerificationResult;
import org.talleto.api.request.ArtifactoryResponse;
import org.talleto.storage.db.servers.model.ArtifactoryServer;

/**
 * The add-ons and licence manager as the server's other parts call it.
 */
public interface AddonsManager {

    String getLicenseKey();

    Date getLicenseValidUntil();

    String getLicenseKeyHash();

    /**
     * The tests treat the last hash character as the type digit: a1 and a3 are HA, a0, a2 and
     * empty are not.
     */
    boolean isLicenseKeyHashHAType(String key);

    String getProductName();

    /**
     * With no licence the tests expect two empty strings and N/A.
     */
    String[] getLicenseDetails();

    /**
     * The tests expect invalidKey for an empty key and error for some-key, with no licence file
     * written.
     */
    VerificationResult installLicense(String license);

    <T extends Addon> T addonByType(Class<T> addonType);

    boolean isLicenseInstalled();

    boolean isAddonSupported(AddonType addonType);

    boolean isHaLicensed();

    boolean lockdown();

    /**
     * The tests expect IllegalArgumentException for nuget, which has no installed add-on.
     */
    String getAddonProperty(String addonType, String propertyName);

    void interceptRestResponse(ArtifactoryResponse response, String artifactoryPath) throws IOException;

    void interceptResponse(ArtifactoryResponse response) throws IOException;

    boolean isLicenseExpired();

    ArtifactoryRunningMode getArtifactoryRunningMode();

    boolean isPartnerLicense();

    VerificationResult verifyAllArtifactoryServers();

    VerificationResult isMemberFullyVerified(String licenseKeyHash);

    VerificationResult isLicenseKeyValid(String licenseKey);

    VerificationResult verifyUniqueServerId();

    VerificationResult verifyDuplicateLicenses(String licenseKeyHash, List<ArtifactoryServer> members);

    boolean isProLicensed(String keyHashCode);
}
