package com.lanvotec.error;

/**
 *<p>
 * <b>{@code KTError}</b> represents an error with a description,
 * a reason of failure and a suggestion of recovery.
 * </p>
 *
 */
public class KTError {

	/**
	 * 错误码.
	 */
	public int code;
	
	/**
	 * 错误描述.
	 */
	public String description;
	
	/**
	 * 错误信息.
	 */
	public String failureReason;
	
	/**
	 * 错误解决方案.
	 */
	public String recoverySuggestion;
	
	/**
	 * 错误的上下文.
	 */
	public Object context;
	
	
	/**
	 * 创建一个错误.
	 */
	public KTError() {}
	
	/**
	 * 创建一个错误.
	 */
	public KTError(String description, String failureReason, String recoverySuggestion) {
		this.description = description;
		this.failureReason = failureReason;
		this.recoverySuggestion = recoverySuggestion;
	}

	/**
	 * Leaves failureReason and recoverySuggestion null. The other constructors leave code at 0.
	 */
	public KTError(int code, String description) {

		this.code = code;
		this.description = description;
	}

	/**
	 * Omits code and context. Null fields print as "null", and each line ends with a newline.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[Description]:" + this.description + "\n");
		sb.append("[Reason]:" + this.failureReason + "\n");
		sb.append("[Recovery Suggestion]:" + this.recoverySuggestion + "\n");
		return sb.toString();
	}
	
}
