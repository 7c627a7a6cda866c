/*
 * Declares a closeable HTTP client whose default methods build Apache HttpClient 5 requests,
 * serialize bodies to JSON with the implementor's ObjectMapper, execute them and parse the replies
 * into maps, typed objects or lists. Implementors supply only getContentType, mapper and
 * httpClient. Public calls go through one of the create*Request builders and then through
 * getEntityAndReleaseConnectionIfError or getListAndReleaseConnection. Those executors close the
 * response once parsing is done and pass the status through checkValidResponse first. Most entry
 * points rethrow failures as RuntimeException, and ifAPIError and addStatusToCastedObject are
 * hooks that implementors may override.
 */
package com.alrito.httpcommon;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alrito.common.exceptions.NaMaServiceExcepption;
import com.alrito.common.utilities.CollectionsUtility;
import com.alrito.common.utilities.NaMaLogger;
import com.alrito.common.utilities.ObjectChecker;
import com.alrito.common.utils.GeneralSettings;
import com.alrito.httpcommon.oauth.HttpMethod;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.htmlparser.jericho.Renderer;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;

import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPatch;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.util.Timeout;

/**
 * Generic interface to provide common APIs to send and receive objects via json to and from API.
 */
public interface HttpClient extends Closeable {

    /**
     * Header name written by createMethodRequest and createPutRequest; the GET and DELETE builders
     * never set it.
     */
    String CONTENT_TYPE = "Content-Type";
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, used by REQUESTS_CONFIG for both the connection-request
     * timeout and the connect timeout.
     */
    int CONNECTION_TIMEOUT_MS = 60 * 60 * 1000;// 1 hour

    /**
     * Feeds both the Content-Type header (through contentType()) and the content type of JSON
     * bodies built in sendEntity, the returnClass-second postEntity and
     * putObjectAndReturnMapIfError.
     */
    ContentType getContentType(); // Needs to be overridden

    /**
     * Yields only the bare MIME type, for example "application/json" with no charset, or null when
     * getContentType is empty or null; that null is passed on as the header value.
     */
    default String contentType() {
        if (ObjectChecker.isEmptyOrNull(getContentType()))
            return null;
        return getContentType().getMimeType();
    }

    /**
     * Every request body is serialized with this mapper and every response body is parsed with it.
     */
    ObjectMapper mapper();

    /**
     * All requests are executed through this client; getEntityAndReleaseConnectionIfError and
     * getListAndReleaseConnection call it on each request.
     */
    CloseableHttpClient httpClient();

    @Override
    default void close() throws IOException {
        CloseableHttpClient closeableHttpClient = httpClient();
        if (closeableHttpClient != null)
            closeableHttpClient.close();
    }

    /**
     * These overloads fill in empty header and parameter maps and end in the four-argument get;
     * Map.class yields a raw Map from the JSON object.
     */
    default Map<String, Object> get(final String url) {
        return get(url, new HashMap<>());
    }

    default Map<String, Object> get(final String url, Map<String, String> headers) {
        return get(url, headers, new HashMap<>(), Map.class);
    }

    default Map<String, Object> get(final String url, Map<String, String> headers, Map<String, String> params) {
        return get(url, headers, params, Map.class);
    }

    default <T> T get(final String url, Class<T> klass) {
        return get(url, new HashMap<>(), new HashMap<>(), klass);
    }

    /**
     * Status codes outside 100–399 reach handleError and throw, unless ifAPIError is overridden to
     * accept them.
     */
    default <T> T get(final String url, Map<String, String> headers, Map<String, String> params, Class<T> klass) {
        return getEntityAndReleaseConnection(createGetRequest(url, headers, params), klass);
    }

    /**
     * Expects a top-level JSON array parsed with the raw List.class, so the elements keep
     * Jackson's untyped forms (maps, lists, strings, numbers).
     */
    default List<Object> getAll(final String url) {
        return getEntityAndReleaseConnection(createGetRequest(url, new HashMap(), new HashMap()), List.class);
    }

    /**
     * Parses each element as a Map through the typed getAll, then recasts the list with castList.
     */
    default List<Map<String, Object>> getAll(final String url, Map<String, String> headers) {
        return CollectionsUtility.castList(getAll(url, headers, new HashMap(), Map.class));
    }

    default List<Map<String, Object>> getAll(final String url, Map<String, String> headers, Map<String, String> params) {
        return CollectionsUtility.castList(getAll(url, headers, params, Map.class));
    }

    /**
     * getListAndReleaseConnection builds a List-of-klass collection type, so Jackson converts each
     * element to klass.
     */
    default <T> List<T> getAll(final String url, Class<T> klass) {
        return getListAndReleaseConnection(createGetRequest(url, new HashMap(), new HashMap()), klass);
    }

    default <T> List<T> getAll(final String url, Map<String, String> headers, Map<String, String> params, Class<T> klass) {
        return getListAndReleaseConnection(createGetRequest(url, headers, params), klass);
    }

    /**
     * Query parameters only; no extra headers are sent.
     */
    default <T> List<T> getAll(final String url, Map<String, String> params, Class<T> klass) {
        return getListAndReleaseConnection(createGetRequest(url, new HashMap(), params), klass);
    }

    /**
     * The builder for the chosen method receives contentType(), and sendEntity then sets the
     * serialized map as the request entity, replacing any entity the builder attached.
     */
    default Map<String, Object> send(
            String url
            , Map<String, String> headers
            , Map<String, String> params
            , Map<String, Object> object
            , HttpMethod method
    ) {

        try {
            return sendEntity(object, createMethodRequest(url, headers, params, contentType(), method));
        } catch (Exception e) {
            // Catches every Exception, so a RuntimeException thrown by handleError arrives here
            // wrapped as the cause of a new one.
            throw new RuntimeException(e);
        }
    }


    /**
     * Default method for sending post requests to http
     *
     * @param url     Request Url
     * @param headers headers (if needed)
     * @param params  parameters (if needed)
     * @param object  the object to send (Must be convertable to JSON
     * @return the response parsed as a map
     */
    default Map<String, Object> post(
            String url
            , Map<String, String> headers
            , Map<String, String> params
            , Map<String, Object> object
    ) {

        try {
            return sendEntity(object, createPostRequest(url, headers, params));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The body is labelled APPLICATION_JSON by the three-argument postEntity, while the
     * Content-Type header still comes from contentType().
     */
    default <T, R> R post(
            String url
            , Map<String, String> headers
            , Map<String, String> params
            , T object
            , Class<R> returnClass
    ) {

        try {
            return postEntity(object, createPostRequest(url, headers, params), returnClass);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passes contentType() explicitly; the header and the parsing into Map are the same as in the
     * typed post.
     */
    default <T> Map<String, Object> postObjectAndReturnMapResponse(
            String url
            , Map<String, String> headers
            , Map<String, String> params
            , T object
    ) {

        try {
            return postEntity(object, createPostRequest(url, headers, params, contentType()), Map.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passing true to the executor means a response is parsed only when ifAPIError reports it as
     * an API error. With the default ifAPIError, a 2xx/3xx reply returns null and other codes
     * throw in handleError.
     */
    default Map<String, Object> putObjectAndReturnMapIfError(
            String url
            , Map<String, String> headers
            , Map<String, String> params
            , Map<String, Object> body
    ) {

        try {
            HttpPut request = createPutRequest(url, headers, params, contentType());
            HttpEntity entity = new ByteArrayEntity(mapper().writeValueAsBytes(body), getContentType());
            request.setEntity(entity);
            return getEntityAndReleaseConnectionIfError(request, Map.class, true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Follows the same steps as the Map overload for an arbitrary object; the body is labelled
     * with getContentType().
     */
    default <T> Map<String, Object> putObjectAndReturnMapIfError(
            String url
            , Map<String, String> headers
            , Map<String, String> params
            , T object
    ) {

        try {
            HttpPut request = createPutRequest(url, headers, params, contentType());
            HttpEntity entity = new ByteArrayEntity(mapper().writeValueAsBytes(object), getContentType());
            request.setEntity(entity);
            return getEntityAndReleaseConnectionIfError(request, Map.class, true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends the Content-Type header as application/json.
     */
    default <T> Map<String, Object> putObjectAndReturnMapResponse(
            String url
            , Map<String, String> headers
            , Map<String, String> params
            , T object
    ) {
        return putObjectAndReturnMapResponse(url, headers, params, object, ContentType.APPLICATION_JSON);
    }

    /**
     * The given type sets only the header (and a form entity inside createPutRequest); postEntity
     * then replaces the entity with JSON bytes labelled APPLICATION_JSON.
     */
    default <T> Map<String, Object> putObjectAndReturnMapResponse(
            String url
            , Map<String, String> headers
            , Map<String, String> params
            , T object
            , ContentType contentType
    ) {

        try {
            return postEntity(object, createPutRequest(url, headers, params, contentType.getMimeType()), Map.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The form-encoded MIME type makes createMethodRequest put params into the request body
     * instead of the URL; the reply is parsed into a Map.
     */
    default <T> Map<String, Object> postURLEncoded(
            String url
            , Map<String, String> headers
            , Map<String, String> params
    ) {

        try {
            return getEntityAndReleaseConnection(createPostRequest(url, headers, params, ContentType.APPLICATION_FORM_URLENCODED.getMimeType()), Map.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Behaves like the typed post but takes the body as a plain Object.
     */
    default <T> T postObjectAndReturnCustomType(
            String url
            , Map<String, String> headers
            , Map<String, String> params
            , Object object
            , Class<T> klassToReturn
    ) {

        try {
            return postEntity(object, createPostRequest(url, headers, params), klassToReturn);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * No extra headers; createPutRequest(url, params) supplies an empty header map and
     * contentType().
     */
    default Map<String, Object> put(
            String url
            , Map<String, String> params
            , Map<String, Object> object
    ) {

        try {
            return sendEntity(object, createPutRequest(url, params));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends no body and no Content-Type header; params go to the query string.
     */
    default Map<String, Object> delete(
            String url
            , Map<String, String> params
    ) {

        try {
            return getEntityAndReleaseConnection(createDeleteRequest(url, params), Map.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Default method for sending a request to http server. authentications if any can be added to the headers.
     *
     * @param objectForJson object to send.
     * @param httpRequest   request built for the transaction
     * @return entity retrieved from http transaction
     */
    default Map<String, Object> sendEntity(Map<String, Object> objectForJson, HttpUriRequestBase httpRequest) {
        // Only serialization errors are caught here; execution failures already surface as
        // RuntimeException from the executor.
        try {
            HttpEntity entity = new ByteArrayEntity(mapper().writeValueAsBytes(objectForJson), getContentType());

            httpRequest.setEntity(entity);
            return getEntityAndReleaseConnection(httpRequest, Map.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Differs from the overload below only in the argument order and in labelling the body with
     * getContentType() instead of APPLICATION_JSON.
     */
    default <T, R> R postEntity(T objectForJson, Class<R> returnClass, HttpUriRequestBase httpPost) {
        try {
            HttpEntity entity = new ByteArrayEntity(mapper().writeValueAsBytes(objectForJson), getContentType());
            httpPost.setEntity(entity);
            return getEntityAndReleaseConnection(httpPost, returnClass);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Labels the body APPLICATION_JSON whatever getContentType() returns.
     */
    default <T, E> E postEntity(T objectForJson, HttpUriRequestBase httpPost, Class<E> toReturnClass) {
        try {
            HttpEntity entity = new ByteArrayEntity(mapper().writeValueAsBytes(objectForJson), ContentType.APPLICATION_JSON);
            httpPost.setEntity(entity);
            return getEntityAndReleaseConnection(httpPost, toReturnClass);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With entityForError false, a response that passes checkValidResponse is always parsed.
     */
    default <T> T getEntityAndReleaseConnection(HttpUriRequestBase httpRequest, Class<T> objectClass) {
        return getEntityAndReleaseConnectionIfError(httpRequest, objectClass, false);
    }


    default <T> T getEntityAndReleaseConnectionIfError(HttpUriRequestBase httpRequest, Class<T> objectClass, boolean entityForError) {
        try {

            // try-with-resources closes the response on exit, so the content stream must be fully
            // read inside this block; callers receive only already-parsed objects.
            try (CloseableHttpResponse httpResponse = httpClient().execute(httpRequest)) {
                HttpEntity httpEntity = httpResponse.getEntity();
                // A response with no body fails here, before its status is even checked.
                if (httpEntity == null) {
                    throw new RuntimeException("Error retrieving results from http request");
                }

                // Throws through handleError for codes outside 100–399 unless ifAPIError accepts
                // the response.
                checkValidResponse(httpResponse);

                // In error mode, responses that ifAPIError does not flag return null without
                // reading the body.
                if (entityForError && !ifAPIError(httpResponse)) {
                    return null;
                }

                Object retrieveObjectFromEntity = parseResponseContent(httpEntity.getContent(), objectClass);
                // Also rejects a null parse result, such as a body of JSON null, because
                // isInstance(null) is false.
                if (!objectClass.isInstance(retrieveObjectFromEntity)) {
                    throw new RuntimeException("Can not parse retrieved object: " + retrieveObjectFromEntity);
                }

                T castedObject = objectClass.cast(retrieveObjectFromEntity);

                // Lets implementors copy status details from the response into the parsed object
                // before it is returned.
                addStatusToCastedObject(httpResponse, castedObject);

                return castedObject;
            }
        } catch (Exception e) {
            // Runtime exceptions, including those from handleError and the checks above, pass
            // through unchanged; checked ones are wrapped.
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            throw new RuntimeException(e);
        }
    }

    /**
     * When the "debug-http-json-response" property is true, the body is read once into a string
     * and logged, and an empty body becomes "{}", so it parses as an empty object.
     */
    default <T> T parseResponseContent(InputStream content, Class<T> returnClass) throws IOException {
        // For Debugging
        String contentStr = null;
        if (ObjectChecker.isTrue(GeneralSettings.getPropertyBoolean("debug-http-json-response"))) {
            contentStr = IOUtils.toString(content, "utf-8");
            NaMaLogger.info(contentStr);
            if (ObjectChecker.isEmptyOrNull(contentStr)) {
                contentStr = "{}";
            }
        }

       // noinspection unchecked
        if (returnClass == ResultAsSTR.class)
            return (T) new ResultAsSTR(contentStr == null ? IOUtils.toString(content, "utf-8") : contentStr);

        // Once the debug branch has consumed the stream, parsing must use the saved string,
        // because the stream cannot be read twice.
        if (contentStr != null)
            return mapper().readValue(contentStr, returnClass);

        // End Debugging

        return mapper().readValue(content, returnClass);
    }

    /**
     * No-op hook called on every successful parse in getEntityAndReleaseConnectionIfError.
     */
    default void addStatusToCastedObject(CloseableHttpResponse response, Object castedObject) {
        // Does nothing, but can be overridden to add status to object
    }

    /**
     * Create new Post Request
     *
     * @param url     request URL
     * @param headers possible headers (such as authentication information) to be added to the request
     * @param params  Parameter information such as filter (if needed ...)
     * @return httpPost object to be used in calling the API
     */
    default HttpPost createPostRequest(String url, Map<String, String> headers, Map<String, String> params) throws Exception {
        // Uses the implementor's contentType(), so a form-encoded client gets its params in the
        // body.
        return createPostRequest(url, headers, params, contentType());
    }

    /**
     * Shared by every builder here; only the pool-lease and connect timeouts are set, each at one
     * hour.
     */
    RequestConfig REQUESTS_CONFIG = RequestConfig.custom().setConnectionRequestTimeout(Timeout.of(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)).setConnectTimeout(Timeout.of(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)).build();

    default HttpPost createPostRequest(String url, Map<String, String> headers, Map<String, String> params, String contentType) throws Exception {
       // The cast holds because the switch in createMethodRequest maps POST to HttpPost.
       return (HttpPost) createMethodRequest(url, headers, params, contentType, HttpMethod.POST);
    }

    default HttpUriRequestBase createMethodRequest(String url, Map<String, String> headers, Map<String, String> params, String contentType, HttpMethod method) throws Exception {
        URIBuilder uriBuilder = new URIBuilder(url);

        List<NameValuePair> parametersAsList = new ArrayList<>();
        // Null or empty params leave an empty list, which adds nothing to the URL or to the form
        // body.
        if (ObjectChecker.isNotEmptyOrNull(params))
            parametersAsList = getParametersAsList(params);
        UrlEncodedFormEntity entity = null;
        // The match is exact string equality, so a type such as one with a charset suffix sends
        // params in the query string instead; for example {"a":"1"} becomes "?a=1".
        if (ObjectChecker.areEqual(contentType, ContentType.APPLICATION_FORM_URLENCODED.getMimeType())) {  // form-encoded requests carry the parameters in the body
            entity = new UrlEncodedFormEntity(parametersAsList, StandardCharsets.UTF_8);
        } else {
            uriBuilder.addParameters(parametersAsList);
        }


        HttpUriRequestBase httpReq = createMethodRequest(method, uriBuilder);
        // The entity stays null for non-form types; sendEntity and postEntity set the body
        // afterwards.
        httpReq.setEntity(entity);
        httpReq.setHeader(CONTENT_TYPE, contentType);
        httpReq.setConfig(REQUESTS_CONFIG);

        // headers must not be null. addHeader appends, so a "Content-Type" entry here adds a
        // second header beside the one set above.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            httpReq.addHeader(header.getKey(), header.getValue());
        }
        return httpReq;
    }

    /**
     * As a switch expression with no default, it compiles only if every HttpMethod constant is
     * covered.
     */
    default HttpUriRequestBase createMethodRequest(HttpMethod method, URIBuilder uriBuilder) throws URISyntaxException {
        return switch (method) {
            case POST -> new HttpPost(uriBuilder.build());
            case PUT -> new HttpPut(uriBuilder.build());
            case PATCH -> new HttpPatch(uriBuilder.build());
            case GET -> new HttpGet(uriBuilder.build());
            case DELETE -> new HttpDelete(uriBuilder.build());
        };
    }

    /**
     * Supplies an empty header map and the implementor's content type.
     */
    default HttpPut createPutRequest(String url, Map<String, String> params) throws Exception {
        return createPutRequest(url, new HashMap(), params, contentType());
    }

    /**
     * Unlike createMethodRequest, the params always go to the query string, even for form
     * encoding. A null params map is accepted, but headers must be non-null.
     */
    default HttpPut createPutRequest(String url, Map<String, String> headers, Map<String, String> params, String contentType) throws Exception {
        URIBuilder uriBuilder = new URIBuilder(url);

        uriBuilder.addParameters(getParametersAsList(params));
        HttpPut httpPut = new HttpPut(uriBuilder.build());

        if (ObjectChecker.areEqual(contentType, ContentType.APPLICATION_FORM_URLENCODED.getMimeType())) {// form-encoded requests also carry the parameters in the body
            httpPut.setEntity(new UrlEncodedFormEntity(getParametersAsList(params), StandardCharsets.UTF_8));
        }

        httpPut.setHeader(CONTENT_TYPE, contentType);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            httpPut.addHeader(header.getKey(), header.getValue());
        }
        httpPut.setConfig(REQUESTS_CONFIG);

        return httpPut;
    }

    /**
     * The request carries no headers, no Content-Type and no body.
     */
    default HttpDelete createDeleteRequest(String url, Map<String, String> params) throws Exception {
        URIBuilder uriBuilder = new URIBuilder(url);

        uriBuilder.addParameters(getParametersAsList(params));
        HttpDelete httpDelete = new HttpDelete(uriBuilder.build());
        httpDelete.setConfig(REQUESTS_CONFIG);

        return httpDelete;
    }

    /**
     * Sets no Content-Type header, and wraps any URI failure in NaMaServiceExcepption instead of
     * RuntimeException.
     */
    default HttpGet createGetRequest(String url, Map<String, String> headers, Map<String, String> params) {
        try {
            URIBuilder uriBuilder = new URIBuilder(url);

            uriBuilder.addParameters(getParametersAsList(params));
            HttpGet httpGet = new HttpGet(uriBuilder.build());

            for (Map.Entry<String, String> header : headers.entrySet()) {
                httpGet.addHeader(header.getKey(), header.getValue());
            }
            httpGet.setConfig(REQUESTS_CONFIG);
            return httpGet;
        } catch (Exception e) {
            throw new NaMaServiceExcepption(e);
        }
    }


    /**
     * Util method to convert parameters represented as map to a list usable by apache HttpClient
     *
     * @param params the parameters as map
     * @return the list of parameters
     */
    default List<NameValuePair> getParametersAsList(Map<String, String> params) {

        // Null or empty input gives an empty list. The order follows the map's keySet, so a
        // HashMap gives no fixed parameter order while a LinkedHashMap keeps insertion order.
        List<NameValuePair> postParameters = new ArrayList<>();
        if (params != null && params.size() > 0) {
            for (String key : params.keySet()) {

                postParameters.add(new BasicNameValuePair(key, params.get(key)));
            }
        }

        return postParameters;
    }

    /**
     * A response passes if it is 1xx–3xx or if ifAPIError accepts it; otherwise handleError
     * throws.
     */
    default void checkValidResponse(CloseableHttpResponse httpResponse) {
        if (ifValidResponse(httpResponse))
            return;

        if (ifAPIError(httpResponse))
            return;

        handleError(httpResponse);
    }

    /**
     * Always throws. A body that reads and parses as JSON appears raw in the message. If reading
     * or parsing fails, the body is turned into plain text with the Jericho Renderer, and an
     * unreadable body leaves only the code and reason phrase. The body is decoded with the
     * platform default charset.
     */
    default void handleError(CloseableHttpResponse httpResponse) {
        String error = null;
        try {
            error = IOUtils.toString(httpResponse.getEntity().getContent());

            mapper().readValue(error, Map.class);
        } catch (Exception e) {


            Source htmlSource = error == null ? null :  new Source(error);
            if (htmlSource != null) {
                Segment htmlSeg = new Segment(htmlSource, 0, htmlSource.length());

                Renderer htmlRend = new Renderer(htmlSeg);
                throw new RuntimeException(MessageFormat.format("Error in HTTP Request: Status {0} - Error Details: {1} \nResponse: {2}",
                        httpResponse.getCode(), httpResponse.getReasonPhrase(), htmlRend.toString()));
            }
            throw new RuntimeException(MessageFormat.format("Error in HTTP Request: Status {0} - Error Details: {1}",
                    httpResponse.getCode(), httpResponse.getReasonPhrase()));
        }
        // Reached only when the body parsed as JSON, so the raw JSON text goes into the message.
        throw new RuntimeException(MessageFormat.format("Error in HTTP Request: Status {0} - Error Details: {1} \nResponse: {2}",
                httpResponse.getCode(), httpResponse.getReasonPhrase(), error));
    }

    /**
     * Executes the request and gets the List of entities as specified from the parsed result
     *
     * @param httpRequest the request to execute.
     * @param objectClass the class to be used in retrieving the information.
     * @param <T>         the entiy object type to retrieve (should be same as objectClass)
     * @return the list of objects retrieved.
     */
    default <T> List<T> getListAndReleaseConnection(HttpUriRequestBase httpRequest, Class<T> objectClass) {
        // Unlike the single-entity executor, this skips the instance check and the status hook,
        // and only IOException is wrapped.
        try {
            try (CloseableHttpResponse httpResponse = httpClient().execute(httpRequest)) {

                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity == null) {
                    throw new RuntimeException("Error retrieving results from http request");
                }

                checkValidResponse(httpResponse);

                return mapper().readValue(httpEntity.getContent(), mapper().getTypeFactory().constructCollectionType(List.class, objectClass));
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    default boolean ifValidResponse(HttpResponse response) {
        // Matches the three-digit code as text, so 302 passes and 404 fails.
        return ("" + response.getCode()).matches("[1-3]\\d\\d");
    }

    default boolean ifAPIError(CloseableHttpResponse httpResponse) {
        // By default no response counts as an API error, so every 4xx/5xx throws and the IfError
        // PUT variants return null.
        return false;
    }

    /**
     * Passing ResultAsSTR.class as the return class makes parseResponseContent wrap the raw body
     * text instead of parsing JSON.
     */
    class ResultAsSTR {
        public final String result;

        public ResultAsSTR(String result) {
            this.result = result;
        }
    }
}
