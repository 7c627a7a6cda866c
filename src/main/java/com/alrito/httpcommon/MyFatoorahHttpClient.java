/*
 * Overrides the inherited error check so responses with status 400 or 401 count as API errors;
 * other 4xx codes do not.
 */
package com.alrito.httpcommon;

import com.alrito.common.utilities.ObjectChecker;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;

public class MyFatoorahHttpClient extends DefaultHttpClient {
	@Override
	public boolean ifAPIError(CloseableHttpResponse response) {
		return ObjectChecker.isAnyEqualToFirst(response.getCode(),
				400, 401 // Bad Request - Unauthorized
		);
	}
}
