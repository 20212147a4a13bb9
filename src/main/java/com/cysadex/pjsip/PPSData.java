/*
 * Holds an account's provisioned SIP settings.
 */
package com.cysadex.pjsip;

/**
 * The account's SIP settings from the PPS provisioning server.
 */
public class PPSData {
    /** Which diversion of an incoming call to show. */
    public enum Redirection { FIRST, LATEST, NONE }

    public String domain;
    public boolean sendDeclineOnCallRejection;
    public Redirection redirectionToDisplay = Redirection.NONE;

    public boolean isValid() {
        // A null or empty domain makes the settings invalid. Redirection defaults to NONE until it
        // is set.
        return domain != null && !domain.isEmpty();
    }
}
