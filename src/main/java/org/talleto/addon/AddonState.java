/*
 * The states an installed add-on can be in.
 */
package org.talleto.addon;

public enum AddonState {
    ACTIVATED, DISABLED, NOT_CONFIGURED, NOT_LICENSED
}
