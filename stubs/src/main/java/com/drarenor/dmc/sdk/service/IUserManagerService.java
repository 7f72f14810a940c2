/*
 * Stand-in for the DMC (document server) client SDK, which cannot be had here: only the members
 * the program calls.
 */
package com.drarenor.dmc.sdk.service;

import com.drarenor.dmc.sdk.identity.UserIdentity;

/** Signs users in to DMC. */
public interface IUserManagerService {

    /** Signs in and gives the user's token; a refusal throws an exception telling the status. */
    String getUserToken(UserIdentity identity) throws Exception;
}
