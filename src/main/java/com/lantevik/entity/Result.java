/*
 * Holds an int error code and a result string. MyDialog treats error code 0 as success and any
 * other value as failure.
 */
package com.lantevik.entity;

public class Result {
	
	private int errorCode;
	String theResult;
	
	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	
	public void setTheRestlt(String result)
	{
		this.theResult = result;
	}
	
	public String getTheResult()
	{
		return theResult;
	}
	
}
