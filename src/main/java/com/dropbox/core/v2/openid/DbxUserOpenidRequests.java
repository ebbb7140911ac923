package com.dropbox.core.v2.openid;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxWrappedException;
import com.dropbox.core.v2.DbxRawClientV2;

/**
 * Namespace for OpenID Connect related routes.
 */
public class DbxUserOpenidRequests {

    private final DbxRawClientV2 client;

    public DbxUserOpenidRequests(DbxRawClientV2 client) {
        this.client = client;
    }

    /**
     * Calls the 2/openid/userinfo route.
     *
     * @param arg The request parameters.
     * @return The result of the API call.
     * @throws UserInfoErrorException If the API call fails.
     * @throws DbxException If unable to connect to Dropbox.
     */
    UserInfoResult userinfo(UserInfoArgs arg) throws UserInfoErrorException, DbxException {
        try {
            // This route string is repeated in the exception below; keep the two identical.
            return client.rpcStyle(client.getHost().getApi(),
                                   "2/openid/userinfo",
                                   arg,
                                   false,
                                   UserInfoArgs.Serializer.INSTANCE,
                                   UserInfoResult.Serializer.INSTANCE,
                                   UserInfoError.Serializer.INSTANCE);
        } catch (DbxWrappedException ex) {
            // The cast holds because the error serializer passed to rpcStyle is UserInfoError's,
            // so the wrapped error value was decoded as that type.
            throw new UserInfoErrorException("2/openid/userinfo", ex.getRequestId(), ex.getUserMessage(), (UserInfoError) ex.getErrorValue());
        }
    }

    /**
     * Calls the 2/openid/userinfo route with default arguments.
     *
     * @return The result of the API call.
     * @throws UserInfoErrorException If the API call fails.
     * @throws DbxException If unable to connect to Dropbox.
     */
    public UserInfoResult userinfo() throws UserInfoErrorException, DbxException {
        // The overload taking arguments is package-private, so callers outside this package always
        // send a default UserInfoArgs.
        return userinfo(new UserInfoArgs());
    }

}
