package com.velraro.api.integrator.data;

/**
 * What IBLPayloadGenerator_nj gives back: the request to send and the plain hex AES key that
 * decrypts its response.
 */
public class IBLPayload {
	private IBLAPIRequest request;
	private String key;

	public IBLAPIRequest getRequest() {
		return request;
	}

	public void setRequest(IBLAPIRequest request) {
		this.request = request;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

}
