/*
 * Lists five HTTP request methods as fixed constants.
 */
package com.alrito.httpcommon.oauth;

public enum HttpMethod {
    GET, POST, PUT, DELETE, PATCH
}
