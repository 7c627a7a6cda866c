/*
 * Overrides the inherited error check: any status from 400 to 499 is an API error, while 500 is
 * not.
 */
package com.alrito.httpcommon;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;

public class TamaraHttpClient extends DefaultHttpClient {
	@Override
	public boolean ifAPIError(CloseableHttpResponse response) {
		return response.getCode() >= 400 && response.getCode() < 500;
	}
}
