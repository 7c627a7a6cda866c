/*
 * Adds an update of the access token from a refresh token.
 */
package com.alrito.httpcommon;

public interface IOauthClientAPI extends IClientAPI {
    void updateMagentoAccessToken(String refreshToken);
}
