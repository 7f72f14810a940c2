/*
 * Stand-in for the DMC (document server) client SDK, which cannot be had here: only the members
 * the program calls.
 */
package com.drarenor.dmc.sdk.identity;

/** A DMC user's name and password, and whether the password is already encrypted. */
public class UserIdentity {

    private final String name;

    private final String password;

    private final boolean encrypted;

    public UserIdentity(String name, String password, boolean encrypted) {
        this.name = name;
        this.password = password;
        this.encrypted = encrypted;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public boolean isEncrypted() {
        return encrypted;
    }
}
