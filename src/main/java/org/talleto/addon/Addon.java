package org.talleto.addon;

/**
 * An add-on factory. Each add-on type has a default factory and at most one licensed one.
 */
public interface Addon {

    /**
     * True on the default factory, false on a licensed one.
     */
    boolean isDefault();
}
