/*
 * Holds a timeout, an mdt string and payload text for one request in a single mutable object.
 */
package com.ge.commonframework.https;

// payload object for a request
public class RequestPayload {

	private String mdt = "";
	private String payloadData = "";
	private int timeout = 0;

	/**
	 * All three values are stored as given, and no unit or range is enforced on timeout here.
	 */
	public RequestPayload(int timeout, String mdt, String payloadData) {
		this.timeout = timeout;
		this.mdt = mdt;
		this.payloadData = payloadData;
	}

	public String getMdt() {
		return this.mdt;
	}

	public String getPayloadData() {
		return this.payloadData;
	}

	public int getTimeout() {
		return this.timeout;
	}

	public void setMdt(String mdt) {
		this.mdt = mdt;
	}

	public void setPayloadData(String payloadData) {
		this.payloadData = payloadData;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
