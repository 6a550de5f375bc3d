package org.talleto.addon;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.talleto.common.ArtifactoryHome;
import org.talleto.license.License;
import org.talleto.license.codec.LicenseCodec;

/**
 * Keeps the license key installed in etc/license.key and the License it decodes into.
 */
public class LicenseProvider {
    private String licenseKey;
    private License license;

    /**
     * @return The installed license key, null when none
     */
    public String a() {
        return licenseKey;
    }

    /**
     * @return The license the key decodes into, null when it does not decode
     */
    public License a(String key) {
        return LicenseCodec.decode(key);
    }

    /**
     * @return The installed license, null when none
     */
    public License b() {
        return license;
    }

    /**
     * Reloads the installed key and license from the license file.
     */
    public void c() {
        File licenseFile = licenseFile();
        try {
            // A missing file means no key. Trimming turns "some-key\n" into "some-key".
            licenseKey = licenseFile.exists() ? Files.asCharSource(licenseFile, Charsets.UTF_8).read().trim() : null;
        } catch (IOException e) {
            // Thrown before any assignment, so the old key and license stay as they were.
            throw new IllegalStateException("Could not read the license file " + licenseFile, e);
        }
        // A key that does not decode leaves license null, so d() is false while a() still returns
        // the key.
        license = (licenseKey != null) ? a(licenseKey) : null;
    }

    /**
     * @return True when a license is installed
     */
    public boolean d() {
        return license != null;
    }

    /**
     * @return True when the installed license is past its valid-until date
     */
    public boolean e() {
        // False with no license, so an absent license never counts as expired.
        return (license != null) && license.getValidUntil().before(new Date());
    }

    public void installLicense(String key) throws IOException {
        File licenseFile = licenseFile();
        // Creates etc/ on a fresh home; without it the write would fail.
        Files.createParentDirs(licenseFile);
        Files.asCharSink(licenseFile, Charsets.UTF_8).write(key);
        // Reloads from the file just written, so the key and license follow what is on disk,
        // trimmed.
        c();
    }

    public boolean isPartnerLicense() {
        return LicenseCodec.isPartner(licenseKey);
    }

    private File licenseFile() {
        return new File(ArtifactoryHome.get().getEtcDir(), "license.key");
    }
}
