/*
 * Maps each of two HMAC variants to a SignatureAlgorithm that pairs its Java Mac name with its
 * hyphenated label.
 */
package com.alrito.httpcommon.oauth;

public enum SignatureMethodType {
    HMAC_SHA1(new SignatureAlgorithm("HmacSHA1", "HMAC-SHA1")),
    HMAC_SHA256(new SignatureAlgorithm("HmacSHA256", "HMAC-SHA256")),;
    private SignatureAlgorithm value;

    SignatureMethodType(SignatureAlgorithm value) {
        this.value = value;
    }

    public SignatureAlgorithm getValue() {
        return value;
    }
}
