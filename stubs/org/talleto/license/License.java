package org.talleto.license;

import java.util.Date;

/**
 * Stand-in for the licence library's model of a decoded licence: the members this project calls.
 */
public interface License {
    enum Type {
        OSS, TRIAL, COMMERCIAL, HA
    }

    Date getValidUntil();

    Type getType();

    String getSubject();

    String getCompany();

    String getFirstName();

    String getLastName();
}
