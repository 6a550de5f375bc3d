/*
 * Loads /version.properties from the classpath once, in the constructor, and keeps its version key
 * as the running version.
 */
package org.talleto.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Gives the version of the running server, as the build wrote it to version.properties.
 */
public class VersionProvider {
    private final VersionDetails running;

    public VersionProvider() {
        Properties properties = new Properties();
        // The leading slash makes the lookup start at the classpath root, not this class's
        // package.
        try (InputStream in = VersionProvider.class.getResourceAsStream("/version.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read version.properties", e);
        }
        // The name is null when the file has no version key.
        running = new VersionDetails(properties.getProperty("version"));
    }

    public VersionDetails getRunning() {
        return running;
    }
}
