/*
 * Holds a user's token, its provider and uuid in plain mutable fields. The public getters come
 * from IBMCurrentUser, while the package-private setters let only code in this internal package
 * fill them in. Nothing is checked, so each getter returns null until its setter has run.
 */
package com.ibm.mobile.services.core.internal;

import com.ibm.mobile.services.core.IBMBluemix;
import com.ibm.mobile.services.core.IBMCurrentUser;

/**
 * The user whose security token is verified or being verified.
 */
public class IBMCurrentUserImpl implements IBMCurrentUser {

    private String securityToken;
    private IBMBluemix.IBMSecurityProvider securityProvider;
    private String uuid;

    @Override
    public String getSecurityToken() {
        return securityToken;
    }

    void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    @Override
    public IBMBluemix.IBMSecurityProvider getSecurityProvider() {
        return securityProvider;
    }

    void setSecurityProvider(IBMBluemix.IBMSecurityProvider securityProvider) {
        this.securityProvider = securityProvider;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    /**
     * The tests expect this to hold the user uuid from the users reply, such as user-1.
     */
    void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
