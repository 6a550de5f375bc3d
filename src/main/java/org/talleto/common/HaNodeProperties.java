/*
 * Reads this node's settings, whether it is primary and its server id, from the loaded HA node
 * properties.
 */
package org.talleto.common;

import java.util.Properties;

/**
 * The settings of this HA node, from etc/ha-node.properties.
 */
public class HaNodeProperties {
    private final Properties properties;

    public HaNodeProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * Only true, ignoring case, counts; a missing key reads as false.
     */
    public boolean isPrimary() {
        return Boolean.parseBoolean(properties.getProperty("primary"));
    }

    /**
     * Null when node.id is missing.
     */
    public String getServerId() {
        return properties.getProperty("node.id");
    }
}
