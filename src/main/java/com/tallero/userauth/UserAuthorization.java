/*
 * Interface for a user authorization business object. It ties a user and a login name to an
 * issuing node, a sublicensee node, a sublicense, permissions and two timestamps, and adds a
 * revoked flag.
 */
package com.tallero.userauth;

import com.tallero.node.NodePK;
import com.tallero.sublic.SublicensePK;
import com.tallero.user.UserPK;
import com.tallero.user.UserPermissions;
import com.sydatro.cbo.BusinessObject;

import java.text.Format;

public interface UserAuthorization extends BusinessObject {

    /**
     * These length limits are only declared here; nothing in this interface checks them.
     */
    int MAX_LOGIN_NAME_LENGTH = 20;
    int MAX_AUTHENTICATION_INFO_LENGTH = 2000;

    /**
     * Declares clone as public with a UserAuthorization return type, so callers need no cast.
     */
    UserAuthorization clone();

    UserAuthorizationPK getPK();

    void setPK(UserAuthorizationPK cboPK);

    long getCreatedTime();

    void setCreatedTime(long createdTime);

    long getUserActivationTime();

    void setUserActivationTime(long userActivationTime);

    NodePK getIssuingNode();

    void setIssuingNode(NodePK issuingNode);

    NodePK getSublicenseeNode();

    void setSublicenseeNode(NodePK sublicenseeNode);

    SublicensePK getSublicense();

    void setSublicense(SublicensePK sublicense);

    UserPK getUser();

    void setUser(UserPK user);

    String getLoginName();

    void setLoginName(String loginName);

    String getAuthenticationInfo();

    void setAuthenticationInfo(String authenticationInfo);

    UserPermissions getPermissions();

    void setPermissions(UserPermissions permissions);

    boolean isRevoked();

    void setRevoked(boolean revoked);

    String getSummary();

    String format(Format format);

}
