/*
 * Sends an HttpRequest through one Apache HttpClient 5 client and returns the reply as text or as
 * an HttpSendResponse. sendAndGetDetailedResponse settles the content type and charset, decides
 * whether parameters go into the query string or a form body, builds the body from jsonBody or
 * body, and adds the headers. It then hands the request to getEntityAndReleaseConnection, which
 * executes it and classifies the status. The client and Jackson mapper are created once per
 * instance and shared by every call, and close() shuts the client, so sends must come before it.
 */
package com.alrito.httpcommon;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alrito.common.flatobjects.http.HttpRequest;
import com.alrito.common.flatobjects.http.NameValue;
import com.alrito.common.utilities.ObjectChecker;
import com.alrito.httpcommon.oauth.HttpMethod;

import java.io.Closeable;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.DefaultRedirectStrategy;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;

public class DefaultHttpClient implements HttpClient, Closeable{

	/**
	 * Built with DefaultRedirectStrategy, and this single client serves every send made on this
	 * instance.
	 */
	private final CloseableHttpClient httpClient = HttpClientBuilder.create().setRedirectStrategy(new DefaultRedirectStrategy()).build();
	/**
	 * Unknown properties do not fail deserialization, and serialization uses NON_NULL inclusion.
	 */
	private final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES , false)
			.setSerializationInclusion(JsonInclude.Include.NON_NULL)
		;

	@Override
	public ContentType getContentType() {
		return ContentType.APPLICATION_JSON;
	}


	@Override
	public ObjectMapper mapper() {
		return mapper;
	}

	@Override
	public CloseableHttpClient httpClient() {
		return httpClient;
	}

	
	/**
	 * Sends one request to the URL in the first argument, or to a fixed default URL, and prints
	 * the reply text.
	 */
	public static void main(String[] args) throws URISyntaxException, IOException {
		HttpRequest req = new HttpRequest();
		req.setUrl(args.length > 0 ? args[0] : "https://api.example/notifications/send_update");
		req.addHeader("api-key", "YOUR_API_KEY");

		req.setContentType("application/json");
		req.addBodyPart("user_whatsapp_number", "0000000000");
		req.addBodyPart("order_number", "abc123");
		
		System.out.println(new DefaultHttpClient().send(req));
	}
	
	/**
	 * Result of one send: the factories set exactly one of response or error to match isFailure,
	 * and both record the HTTP status.
	 */
	public static class HttpSendResponse {
		private String response;
		private String error;
		private int status;
		private boolean isFailure;
		
		public static HttpSendResponse success(int status, String response) {
			HttpSendResponse resp = new HttpSendResponse();
			resp.isFailure = false;
			resp.status = status;
			resp.response = response;
			resp.error = null;
			return resp;
		}
		
		public static HttpSendResponse error(int status, String error) {
			HttpSendResponse resp = new HttpSendResponse();
			resp.isFailure = true;
			resp.status = status;
			resp.error = error;
			resp.response = null;
			return resp;
		}

		public HttpSendResponse() {
			super();
		}

		public String getResponse() {
			return response;
		}

		public void setResponse(String response) {
			this.response = response;
		}

		public String getError() {
			return error;
		}

		public void setError(String error) {
			this.error = error;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public boolean isFailure() {
			return isFailure;
		}

		public void setFailure(boolean isFailure) {
			this.isFailure = isFailure;
		}
		
	}
	
	/**
	 * Passes true so errors are handled by exception, and returns only the response text, which is
	 * null whenever the result was built as an error.
	 */
	public String send(HttpRequest request) throws URISyntaxException, IOException {
		return sendAndGetDetailedResponse(request, true).response;
	}
	
	public HttpSendResponse sendAndGetDetailedResponse(HttpRequest request, boolean handleErrorsByException) throws URISyntaxException, IOException {
		URIBuilder uriBuilder = new URIBuilder(request.getUrl());
		// Empty or null request values fall back to JSON and utf-8, so content type "text/plain"
		// with no charset gives text/plain; charset=utf-8.
		String mimeType = (String) ObjectChecker.getFirstNotEmptyObj(
				new String[]{request.getContentType(), ContentType.APPLICATION_JSON.getMimeType()});
		String charSet = (String) ObjectChecker.getFirstNotEmptyObj(new String[]{request.getCharSet(), "utf-8"});
		ContentType contentType = ContentType.create(mimeType, charSet);
		HttpEntity entity;
		List<NameValuePair> parametersAsList = new ArrayList<>();
		// Null parameter values stay null rather than becoming the text "null".
		if (request.getParameters() != null) {
			parametersAsList = request.getParameters().stream()
					.map(nv -> new BasicNameValuePair(nv.getName(), nv.getValue()==null?null:nv.getValue().toString()))
					.collect(Collectors.toList());
		}
		HttpMethod method = HttpMethod.valueOf(request.getMethod().toUpperCase());
		String bodyStr = request.getBody();
		// A non-empty jsonBody replaces body. The TreeMap sorts keys, so names b then a serialize
		// with a first, and a repeated name keeps its last value.
		if(ObjectChecker.isNotEmptyOrNull(request.getJsonBody())) {
			Map<String, Object> map = new TreeMap<>();
			for (NameValue nv : request.getJsonBody()) {
				map.put(nv.getName(), nv.getValue());
			}
			bodyStr = mapper().writeValueAsString(map);
		}
		// When there is a body, parameters always go into the query string, because the body slot
		// is already taken.
		if(ObjectChecker.isNotEmptyOrNull(bodyStr)) {
			uriBuilder.addParameters(parametersAsList);
			// "@@#empty#@@" marks a request that must be sent without a body
			if(ObjectChecker.areNotEqual(bodyStr , "@@#empty#@@"))
				entity = new ByteArrayEntity(bodyStr.getBytes(contentType.getCharset()), contentType);
			else
				entity = null;
		} else {
			// Without a body, form-urlencoded requests carry the parameters as the entity; any
			// other type moves them to the query string and sends no entity.
			if(ObjectChecker.areEqual(contentType.getMimeType(), ContentType.APPLICATION_FORM_URLENCODED.getMimeType()))
				entity = new UrlEncodedFormEntity(parametersAsList, contentType.getCharset());
			else {
				uriBuilder.addParameters(parametersAsList);
				entity = null;
			}
		}
		HttpUriRequestBase httpReq = createMethodRequest(method, uriBuilder);
		httpReq.setEntity(entity);
		// This header carries the mime type alone, without the charset used to encode the entity.
		// Request headers below use addHeader, so a header of the same name sits beside this one
		// instead of replacing it.
		httpReq.setHeader(CONTENT_TYPE, contentType.getMimeType());
		httpReq.setConfig(REQUESTS_CONFIG); 
		for (NameValue header : request.getHeaders()) {
			httpReq.addHeader(header.getName(), header.getValue() == null ? null : header.getValue().toString());
		}
		return getEntityAndReleaseConnection(httpReq, handleErrorsByException);
	}
	
		
	/**
	 * Executes the request and closes the response through try-with-resources. A missing entity
	 * fails with RuntimeException before any status check, and checkValidResponse runs only when
	 * handleErrorsByException is set. The body is parsed before ifValidResponse chooses error or
	 * success, and both results carry the same status code. Checked exceptions are wrapped in
	 * RuntimeException, while unchecked ones are rethrown unchanged.
	 */
	private HttpSendResponse getEntityAndReleaseConnection(HttpUriRequestBase httpRequest, boolean handleErrorsByException) {
		try (CloseableHttpResponse httpResponse = httpClient().execute(httpRequest)) {
			final HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity == null) {
				throw new RuntimeException("Error retrieving results from http request");
			}
			if (handleErrorsByException) {
				checkValidResponse(httpResponse);
			}
			HttpClient.ResultAsSTR result = parseResponseContent(httpEntity.getContent(), HttpClient.ResultAsSTR.class);
			if(!ifValidResponse(httpResponse)) {
				return HttpSendResponse.error(httpResponse.getCode(), result.result);
			} else {
				return HttpSendResponse.success(httpResponse.getCode(), result.result);
			}
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(e);
		}
	}


	@Override
	public void close() throws IOException {
		// Closes the shared client, so any later send on this instance would go through a closed
		// client.
		httpClient.close();
	}

}
