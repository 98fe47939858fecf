package com.velraro.api.integrator.data;

/**
 * Request sent to the IBL APIs: the RSA-encrypted AES key, the bit flag and the AES-encrypted
 * data. Replies are read into it too, for their data.
 */
public class IBLAPIRequest {
	private String key;
	private int bit;
	private String data;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getBit() {
		return bit;
	}

	public void setBit(int bit) {
		this.bit = bit;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

}
