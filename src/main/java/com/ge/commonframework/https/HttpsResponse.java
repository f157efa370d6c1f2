/*
 * Holds the status code and body of an HTTPS reply, either as one string or as a list of strings,
 * plus a request type set separately.
 */
package com.ge.commonframework.https;

import java.util.ArrayList;

public class HttpsResponse {
	/**
	 * The status code is kept as a string, not a number, so callers compare it as text.
	 */
	private String statusCode = "";
	private String data = "";
	private ArrayList<String> dataList = null;
	/**
	 * Only setRequestType assigns this field, so it stays the empty string until that setter is
	 * called.
	 */
	private String requestType = "";

	/**
	 * Leaves dataList null, while the list constructor instead leaves data as the empty string.
	 */
	public HttpsResponse(String statusCode, String data) {
		this.statusCode = statusCode;
		this.data = data;
	}

	public HttpsResponse(String statusCode, ArrayList<String> dataList) {
		this.statusCode = statusCode;
		this.dataList = dataList;
	}

	public String getData() {
		return this.data;
	}

	public ArrayList<String> getDataList() {
		return this.dataList;
	}

	public String getRequestType() {
		return this.requestType;
	}

	public String getStatusCode() {
		return this.statusCode;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setDataList(ArrayList<String> dataList) {
		this.dataList = dataList;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}
}
