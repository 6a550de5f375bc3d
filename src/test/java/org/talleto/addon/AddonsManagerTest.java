/*
 * Exercises the add-on and licence manager on a server with no valid licence, through the manager
 * and web manager beans of a started context. Each test writes or reads files under the home
 * folder, calls the managers, and checks the refusals, messages and lockdown an unlicensed server
 * gives. Add-on factories are registered into the live bean factory mid-test, so addonByType is
 * checked against beans added after startup. Key hashes are checked as the SHA-1 hex of the key
 * followed by the licence type's ordinal.
 */
package org.talleto.addon;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.talleto.addon.license.VerificationResult;
import org.talleto.api.request.ArtifactoryResponse;
import org.talleto.license.License;

import static org.junit.Assert.*;

public class AddonsManagerTest extends ContextTestBase {

    /**
     * Addon has one abstract method, isDefault, so a lambda returning true or false makes a
     * default or licensed factory of this type.
     */
    interface TestAddon extends Addon {
    }

    @Test
    public void startLoadsAddonsAndKeepsTheRefusedKey() throws Exception {
        // The key is written before start, and the trailing newline shows that the stored key is
        // read back trimmed.
        write("etc/license.key", "some-key\n");
        start();
        assertEquals("some-key", manager.getLicenseKey());
        // The key is kept but does not count as an installed licence.
        assertFalse(manager.isLicenseInstalled());
        assertEquals(AddonState.NOT_LICENSED, addon("docker").getAddonState());
        // By ArtifactoryHome's rule only disabled=true gives DISABLED, so replication's file sets
        // it.
        assertEquals(AddonState.DISABLED, addon("replication").getAddonState());
    }

    @Test
    public void reportsNoLicense() {
        assertArrayEquals(new String[]{"", "", "N/A"}, manager.getLicenseDetails());
        // With no key the hash is SHA-1 of the empty string followed by type digit 0.
        assertEquals(DigestUtils.sha1Hex("") + "0", manager.getLicenseKeyHash());
        assertFalse(manager.isLicenseInstalled());
        assertFalse(manager.isLicenseExpired());
        assertNull(manager.getLicenseValidUntil());
    }

    @Test
    public void installingAKeyIsRefused() {
        // An empty key gives invalidKey and some-key gives error, and neither writes
        // etc/license.key.
        assertEquals(VerificationResult.invalidKey, manager.installLicense(""));
        assertEquals(VerificationResult.error, manager.installLicense("some-key"));
        assertFalse(manager.isLicenseInstalled());
        assertFalse(new File(home, "etc/license.key").exists());
    }

    @Test
    public void listsAndQueriesAddons() {
        // Names come back sorted, and an excluded name is dropped.
        assertEquals(Arrays.asList("docker", "ha", "replication"), names(webManager.getInstalledAddons(null)));
        assertEquals(Arrays.asList("docker", "replication"), names(webManager.getInstalledAddons(ImmutableSet.of("ha"))));
        assertTrue(webManager.getEnabledAddonNames().isEmpty());
        // Nothing is enabled without a licence, so the installed ha add-on does not make HA
        // supported.
        assertFalse(manager.isAddonSupported(AddonType.HA));
        assertEquals("High availability", manager.getAddonProperty("ha", "description"));
        try {
            // A type with no add-on file throws rather than returning null.
            manager.getAddonProperty("nuget", "description");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void picksTheDefaultFactoryWhenUnlicensed() {
        // No bean of the type gives No addon found; a lone non-default factory gives Did not find
        // default.
        assertAddonByTypeFails("No addon found");
        register("licensedTestAddon", (TestAddon) () -> false);
        assertAddonByTypeFails("Did not find default");
        TestAddon defaultFactory = () -> true;
        register("defaultTestAddon", defaultFactory);
        // With one default and one licensed factory and no licence, the default instance itself is
        // returned.
        assertSame(defaultFactory, manager.addonByType(TestAddon.class));
        register("thirdTestAddon", (TestAddon) () -> false);
        // A third factory is refused even though a default exists.
        assertAddonByTypeFails("more than two");
    }

    @Test
    public void locksDownAndInterceptsPackageRequests() throws Exception {
        List<String> sent = Lists.newArrayList();
        ArtifactoryResponse response = (status, reason, log) -> sent.add(status + " " + reason);
        assertTrue(manager.lockdown());
        // An npm-local path is answered with 403, and a libs-release path passes with nothing
        // sent.
        manager.interceptRestResponse(response, "npm-local/x");
        manager.interceptRestResponse(response, "libs-release/x");
        assertEquals(Arrays.asList("403 No license installed!"), sent);
        sent.clear();
        // Going offline puts a second 403 ahead of the no-licence one, in that order.
        context.setOffline();
        manager.interceptResponse(response);
        assertEquals(Arrays.asList("403 Artifactory is in offline state. For more details please check the logs!",
                "403 No license installed!"), sent);
    }

    @Test
    public void givesTheUnlicensedWebMessages() {
        // Only the admin footer text is checked here.
        assertEquals("No license installed.", webManager.getFooterMessage(true));
        FooterMessage footer = webManager.getLicenseFooterMessage();
        assertEquals("warning", footer.getKind());
        assertEquals(FooterMessage.FooterMessageVisibility.all, footer.getVisibility());
        assertTrue(footer.getText().startsWith("No license found."));
        assertTrue(webManager.getLicenseRequiredMessage("/register").contains("<a href='/register'>"));
        List<String> acted = Lists.newArrayList();
        // The action runs only when merge is false.
        webManager.onNoInstalledLicense(true, () -> acted.add("merge"));
        webManager.onNoInstalledLicense(false, () -> acted.add("no merge"));
        assertEquals(Arrays.asList("no merge"), acted);
        assertTrue(webManager.isAdminPageAccessible());
    }

    @Test
    public void readsTheLicenseTypeDigitOfAKeyHash() {
        // For HA, a1 and a3 pass while a0, a2 and empty fail; for licensed, a1, a2 and a3 pass
        // while a0, empty and null fail.
        for (String hash : new String[]{"a1", "a3"}) {
            assertTrue(hash, manager.isLicenseKeyHashHAType(hash));
        }
        for (String hash : new String[]{"a0", "a2", ""}) {
            assertFalse(hash, manager.isLicenseKeyHashHAType(hash));
        }
        for (String hash : new String[]{"a1", "a2", "a3"}) {
            assertTrue(hash, manager.isProLicensed(hash));
        }
        for (String hash : new String[]{"a0", "", null}) {
            assertFalse(hash, manager.isProLicensed(hash));
        }
    }

    @Test
    public void hashesTheKeyWithItsLicenseTypeDigit() {
        AddonsManagerImpl impl = context.getBean(AddonsManagerImpl.class);
        String sha1 = DigestUtils.sha1Hex("key");
        for (License.Type type : License.Type.values()) {
            // Every method of this proxy returns the current type, giving a License of each type
            // in turn.
            License license = (License) Proxy.newProxyInstance(License.class.getClassLoader(),
                    new Class<?>[]{License.class}, (proxy, method, args) -> type);
            // The expected hash is the SHA-1 hex of key with the type's ordinal appended in
            // decimal.
            assertEquals(sha1 + type.ordinal(), impl.computeLicenseKeyHash("key", license));
        }
        // A blank key hashes as the empty string, and a null licence gives digit 0.
        assertEquals(DigestUtils.sha1Hex("") + "0", impl.computeLicenseKeyHash(" ", null));
    }

    /**
     * Throws AssertionError carrying the name when the add-on is not listed.
     */
    private AddonInfo addon(String name) {
        for (AddonInfo addon : webManager.getInstalledAddons(null)) {
            if (addon.getAddonName().equals(name)) {
                return addon;
            }
        }
        throw new AssertionError(name);
    }

    private static List<String> names(List<AddonInfo> addons) {
        List<String> names = Lists.newArrayList();
        for (AddonInfo addon : addons) {
            names.add(addon.getAddonName());
        }
        return names;
    }

    private void register(String name, TestAddon factory) {
        // Adds a singleton to the running bean factory without a refresh; the assertions after
        // each call show that addonByType sees it.
        context.getBeanFactory().registerSingleton(name, factory);
    }

    private void assertAddonByTypeFails(String message) {
        // fail throws AssertionError, which the catch lets through, and any other exception type
        // also fails the test.
        try {
            manager.addonByType(TestAddon.class);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
