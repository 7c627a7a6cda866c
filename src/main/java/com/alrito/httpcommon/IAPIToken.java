/*
 * Describes an API token; implementations must supply expiry and token, others optional.
 */
package com.alrito.httpcommon;

import java.util.Date;

public interface IAPIToken {

	Long expiredIn();

	String getToken();

	default String refreshToken() {
		return null;
	}
	
	default void updateDate(Date date) {
	}

	default Date date() {
		return null;
	}
}
