/*
 * Holds an unchangeable pair of strings: a Java crypto algorithm name and its hyphenated signature
 * method label.
 */
package com.alrito.httpcommon.oauth;

public class SignatureAlgorithm {
    private final String algorithmType;
    private final String signatureMethod;

    /**
     * Both values are stored exactly as given, with no checks, and never change afterwards.
     */
    public SignatureAlgorithm(String algorithmType, String signatureMethod) {
        this.algorithmType = algorithmType;
        this.signatureMethod = signatureMethod;
    }

    public String getAlgorithmType() {
        return algorithmType;
    }

    public String getSignatureMethod() {
        return signatureMethod;
    }
}
