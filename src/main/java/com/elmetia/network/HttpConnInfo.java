/*
 * Describes one request and is filled through setters before it is sent. The GET or POST choice
 * follows whichever of setQueryParams and setPostParams ran last. The parameter map is created on
 * first use, and headers keep the order they were set in. The request type, parser and listener
 * are stored together, so the sender can hand the answer to them.
 */
package com.elmetia.network;


import java.util.LinkedHashMap;

/**
 * One request: its URL, parameters, method and headers, and for community server calls the
 * request type, parser and listener that the answer goes to.
 * 
 * Query parameters go out with GET; all other parameters with POST, urlencoded or, when multipart
 * is set or a value is a byte[], as multipart/form-data with each byte[] value as a file part.
 */
public class HttpConnInfo {

	private String url;
	private LinkedHashMap<String, Object> params;
	/**
	 * false by default, so the request is POST unless setQueryParams was called.
	 */
	private boolean get;
	private boolean multipart;
	/**
	 * Setting a header name again replaces its value but keeps its first position in the order.
	 */
	private LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();

	private int requestType;
	private ResponseParser parser;
	private ResponseCallback listener;

	public HttpConnInfo(String url) {
		this.url = url;
	}

	/**
	 * The caller's map is kept by reference, so later changes to it are sent too.
	 */
	public void setQueryParams(LinkedHashMap<String, Object> params) {
		this.params = params;
		this.get = true;
	}

	public void setPostParams(LinkedHashMap<String, Object> params) {
		this.params = params;
		this.get = false;
	}

	/**
	 * Keeps the current method, POST unless query parameters were set.
	 */
	public void setParams(LinkedHashMap<String, Object> params) {
		this.params = params;
	}

	/**
	 * This only adds String values. byte[] file parts must go in through getParams or a params
	 * setter.
	 */
	public void addParam(String key, String value) {
		if (params == null) {
			params = new LinkedHashMap<String, Object>();
		}
		// A repeated key replaces the earlier value and keeps its first position.
		params.put(key, value);
	}

	/**
	 * The live map: what is added to it later is sent too.
	 */
	public LinkedHashMap<String, Object> getParams() {
		if (params == null) {
			params = new LinkedHashMap<String, Object>();
		}
		return params;
	}

	public void setMultipart(boolean multipart) {
		this.multipart = multipart;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * All three are set together. Until this runs, the request type is 0 and the parser and
	 * listener are null.
	 */
	public void setResponseHandler(int requestType, ResponseParser parser, ResponseCallback listener) {
		this.requestType = requestType;
		this.parser = parser;
		this.listener = listener;
	}

	public String getUrl() {
		return url;
	}

	public boolean isGet() {
		return get;
	}

	public boolean isMultipart() {
		return multipart;
	}

	public LinkedHashMap<String, String> getHeaders() {
		return headers;
	}

	public int getRequestType() {
		return requestType;
	}

	public ResponseParser getParser() {
		return parser;
	}

	public ResponseCallback getListener() {
		return listener;
	}
}
