/*
 * Turns a chat address into a bare JID, using the account's domain for plain numbers.
 */
package com.cysadex.im;

import max.ImSystem;
import max.MessageUris;

/** The IM system of an XMPP account, where a phone number is the user part of a JID. */
public class BaseIMSystem extends ImSystem {
    /** A JID stays as its bare form; a phone number becomes number@domain of the account. */
    public String toJid(String address) {
        if (address.contains("@")) {
            return MessageUris.toBareJid(address);
        }
        String domain = (account != null) ? account.getString("domain", "localhost") : "localhost";
        // Everything but digits and "+" is stripped. Example: "12-34" with no account gives
        // "1234@localhost".
        return address.replaceAll("[^0-9+]", "") + "@" + domain;
    }
}
