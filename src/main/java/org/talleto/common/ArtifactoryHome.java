package org.talleto.common;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import org.talleto.addon.AddonInfo;
import org.talleto.addon.AddonState;

/**
 * The home folder named by the system property artifactory.home: settings under etc/, data under data/.
 */
public class ArtifactoryHome {
    public static final String HOME_PROPERTY = "artifactory.home";

    private final File homeDir;

    private ArtifactoryHome(File homeDir) {
        this.homeDir = homeDir;
    }

    /**
     * Reads the system property on each call, so the home can be pointed elsewhere.
     */
    public static ArtifactoryHome get() {
        String home = System.getProperty(HOME_PROPERTY);
        if (home == null) {
            throw new IllegalStateException("The home folder is not set: start with -D" + HOME_PROPERTY + "=<folder>");
        }
        // getAbsoluteFile resolves a relative home against the working directory, e.g. home "h"
        // becomes <cwd>/h.
        return new ArtifactoryHome(new File(home).getAbsoluteFile());
    }

    public File getHomeDir() {
        return homeDir;
    }

    public File getEtcDir() {
        return new File(homeDir, "etc");
    }

    public boolean isHaConfigured() {
        // HA is decided by the file's presence alone; its contents are not checked here.
        return haNodeFile().exists();
    }

    /**
     * @return The HA node properties, null when HA is not configured
     */
    public HaNodeProperties getHaNodeProperties() {
        return isHaConfigured() ? new HaNodeProperties(load(haNodeFile())) : null;
    }

    /**
     * @return The add-ons installed as etc/addons/name.properties, by name. An add-on is DISABLED where its
     * file says disabled=true, else NOT_LICENSED until a license activates it.
     */
    public ImmutableMap<String, AddonInfo> getInstalledAddonPaths() {
        ImmutableMap.Builder<String, AddonInfo> addons = ImmutableMap.builder();
        // listFiles returns null when etc/addons is missing or unreadable; then there are no
        // add-ons.
        File[] files = new File(getEtcDir(), "addons").listFiles((dir, name) -> name.endsWith(".properties"));
        if (files != null) {
            // listFiles gives no set order and the builder keeps insertion order, so the map's
            // order follows the folder listing.
            for (File file : files) {
                // docker.properties gives the name "docker".
                String name = Files.getNameWithoutExtension(file.getName());
                Properties properties = load(file);
                // parseBoolean is true only for "true" in any case; a missing or other value
                // leaves the add-on NOT_LICENSED.
                AddonState state = Boolean.parseBoolean(properties.getProperty("disabled")) ?
                        AddonState.DISABLED : AddonState.NOT_LICENSED;
                addons.put(name, new AddonInfo(name, state, properties));
            }
        }
        return addons.build();
    }

    private File haNodeFile() {
        return new File(getEtcDir(), "ha-node.properties");
    }

    private static Properties load(File file) {
        Properties properties = new Properties();
        try (Reader reader = Files.newReader(file, Charsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            // A read failure becomes unchecked, so one broken file stops the whole caller.
            throw new IllegalStateException("Could not read " + file, e);
        }
        return properties;
    }
}
