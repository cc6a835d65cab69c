package com.velsaro.http.service;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * HTTP 请求参数
 *
 */
public abstract class HttpHeader
{
	/**
	 * 需要添加参数的请求对象，为空时按地址新建
	 */
	public abstract HttpRequestBase httpRequestBase();
	
	/**
	 * 添加参数
	 * @param httpRequestBase
	 */
	public abstract void addHeader(HttpRequestBase httpRequestBase);
}
