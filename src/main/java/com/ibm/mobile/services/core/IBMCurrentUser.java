package com.ibm.mobile.services.core;

/**
 * The user whose security token was accepted.
 */
public interface IBMCurrentUser {

    /**
     * Returns the security token of the user.
     */
    String getSecurityToken();

    /**
     * Returns the provider of the security token.
     */
    IBMBluemix.IBMSecurityProvider getSecurityProvider();

    /**
     * Returns the uuid of the user.
     */
    String getUuid();
}
