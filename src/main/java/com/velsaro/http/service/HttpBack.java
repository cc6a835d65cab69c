package com.velsaro.http.service;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;

/**
 * HTTP 回调
 *
 */
public abstract class HttpBack
{
	/**
	 * 打印
	 * @param message
	 */
	public abstract void print(String message);
	
	/**
	 * 处理结果成功
	 * @param httpEntity
	 * @param result
	 */
	public abstract void success(HttpEntity httpEntity, String result, Object object);
	
	/**
	 * 返回错误信息
	 * @param statusLine
	 * @param httpEntity
	 * @param error
	 */
	public abstract void error(StatusLine statusLine, HttpEntity httpEntity, String error);
	
	/**
	 * 返回未知错误
	 * @param e
	 */
	public abstract void fail(Exception e);
}
