/*
 * Mutable holder for one outgoing HTTP request. Single values are set through setters, while
 * headers and JSON body parts are appended as NameValue entries to lists created with the object.
 */
package com.alrito.common.flatobjects.http;

import java.util.ArrayList;
import java.util.List;

/**
 * A flat HTTP request as DefaultHttpClient.send reads it. The method starts as POST and is taken
 * in any case; parameters may stay null, while headers and jsonBody are never null.
 */
public class HttpRequest {
    private String url;
    private String method = "POST";
    private String contentType;
    private String charSet;
    private String body;
    /**
     * Stays null until setParameters is called, and setParameters stores the caller's list itself,
     * so later changes to that list show up here.
     */
    private List<NameValue> parameters;
    private final List<NameValue> jsonBody = new ArrayList<>();
    private final List<NameValue> headers = new ArrayList<>();

    public void addHeader(String name, Object value) {
        headers.add(new NameValue(name, value));
    }

    /**
     * Appends without checking names, so adding amount twice keeps both entries in insertion
     * order; which one wins is left to whoever reads the list.
     */
    public void addBodyPart(String name, Object value) {
        jsonBody.add(new NameValue(name, value));
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getCharSet() {
        return charSet;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public List<NameValue> getParameters() {
        return parameters;
    }

    public void setParameters(List<NameValue> parameters) {
        this.parameters = parameters;
    }

    public List<NameValue> getJsonBody() {
        return jsonBody;
    }

    /**
     * Returns the internal list, so callers can also add or remove headers through it.
     */
    public List<NameValue> getHeaders() {
        return headers;
    }
}
