/*
 * Holds the outcome of one server request: request type, success flag, error code, payload as JSON
 * or raw bytes, an error message and a token-expired flag. Constructors fill type, success and
 * error code, and setters fill the rest. parse hands the whole response to the ResponseParser
 * attached with setResponseParser and returns its result. Without a parser it returns null, so the
 * parser must be attached before parse is called.
 */
package com.elmetia.network;

import org.json.JSONObject;

/**
 * <p>
 * Description: 服务器返回结果.</p>
 */
public class ServerResponse {
    /**
     * 请求类型
     */
    private int             requestType;
    /**
     * 是否请求成功
     */
    private boolean         success;
    /**
     * 错误码
     */
    private int             errorCode;
    /**
     * json格式的数据
     */
    private JSONObject      json;
    /**
     * 二进制编码的数据
     */
    private byte[]          rawBytes;

    /**
     * 错误码对应的文本信息
     */
    private String          message;

    /**
     * 标识token是否过期
     */
    private boolean         tokenLose;

    /**
     * Set per response through setResponseParser; null until then, which makes parse return null.
     */
    private ResponseParser     responseParser;

    /**
     * Passes this response so the parser can read whichever payload, JSON or bytes, was filled in.
     */
    public Object parse() {
        if (responseParser != null) {
            return responseParser.parseResponse(this);
        }
        return null;
    }

    /**
     * Only written in the code shown here; there is no getter for it.
     */
    public void setTokenLose(boolean tokenLose) {
        this.tokenLose = tokenLose;
    }

    /**
     * 构造一个服务器的返回结果.
     * 
     * @param isSuccess
     *            是否成功(请求成功,数据返回)
     */
    public ServerResponse(boolean isSuccess) {
        // requestType and errorCode keep their default of 0 with this constructor.
        this.success = isSuccess;
    }

    /**
     * 构造一个服务器的返回结果.
     * 
     * @param requestType
     *            请求类型
     * @param isSuccess
     *            是否成功(请求成功,数据返回)
     */
    public ServerResponse(int requestType, boolean isSuccess) {
        this.requestType = requestType;
        this.success = isSuccess;
        // Same value as the field default; a success response carries error code 0.
        this.errorCode = 0;
    }

    /**
     * 构造一个服务器的返回结果.
     * 
     * @param requestType
     *            请求类型
     * @param isSuccess
     *            是否成功(请求成功,数据返回)
     * @param errorCode
     *            错误码
     */
    public ServerResponse(int requestType, boolean isSuccess,
        int errorCode) {
        this.requestType = requestType;
        this.success = isSuccess;
        this.errorCode = errorCode;
    }

    /**
     * 获取请求类型.
     * 
     * @return 请求类型
     */
    public int getRequestType() {
        return requestType;
    }

    /**
     * 获取请求结果是否成功.
     * 
     * @return 请求结果是否成功
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * 获取错误码.
     * 
     * @return 错误码
     */
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * 获取JSON格式返回数据.
     * 
     * @return JSON格式返回数据
     */
    public JSONObject getJson() {
        return json;
    }

    /**
     * 设置json格式返回数据.
     * 
     * @param json
     *            json格式返回数据
     */
    public void setJson(JSONObject json) {
        this.json = json;
    }

    /**
     * 获取二进制格式返回数据.
     * 
     * @return 二进制格式返回数据
     */
    public byte[] getRawBytes() {
        // Returns the stored array itself, so changes made by the caller show in this response.
        return rawBytes;
    }

    /**
     * 设置二进制格式返回数据.
     * 
     * @param rawBytes
     *            二进制格式返回数据
     */
    public void setRawBytes(byte[] rawBytes) {
        // Keeps the array reference as given, without copying it.
        this.rawBytes = rawBytes;
    }

    /**
     * 返回错误码对应的错误消息.
     * 
     * @return message
     */
    public String getMessage() {
        return message;
    }

    /**
     * 设置错误码对应的错误信息.
     * 
     * @param message
     *            错误信息
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public void setResponseParser(ResponseParser responseParse) {
        this.responseParser = responseParse;
    }
}
