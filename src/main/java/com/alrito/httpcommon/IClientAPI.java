/*
 * Describes a closeable API client that logs in with a user name and password, exposes the
 * resulting token and is identified by a configuration id.
 */
package com.alrito.httpcommon;

import com.alrito.common.utilities.ObjectChecker;

import java.io.Closeable;
import java.io.IOException;

public interface IClientAPI extends Closeable {

    String configId();

    String getUserName(); // Needs to be overridden
    String getPassword(); // Needs to be overridden
    void loginAndUpdateAccessToken();

    IAPIToken accessToken();

    /**
     * Checks the user name first, then the password, and throws if either is empty or null.
     */
    default void validateMissingParamsAndThrowExceptionIfNeeded() {
        if (ObjectChecker.isEmptyOrNull(getUserName()))
            throw new RuntimeException("User Name is missing");
        if (ObjectChecker.isEmptyOrNull(getPassword()))
            throw new RuntimeException("Password is missing");

    }

    default void safeClose(Closeable closeable) throws IOException {
        if (closeable != null)
            closeable.close();
    }

}
