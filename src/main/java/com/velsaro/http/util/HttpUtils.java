/*
 * Sends one HTTP request per call using Apache HttpClient and reports the outcome through an
 * HttpBack. Each request method builds a fresh client and a GET, POST or OPTIONS request. It then
 * hands both to request(), which executes the request and closes the client and the response. The
 * HttpHeader variants take the request object from httpRequestBase(), or build one from the url
 * when it returns null, and then let addHeader() modify it. The optional object argument is not
 * read; it is passed unchanged to success(). The class holds no state, so calls are independent.
 */
package com.velsaro.http.util;

import com.velsaro.http.service.HttpBack;
import com.velsaro.http.service.HttpHeader;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * HTTP请求
 *
 */
public class HttpUtils
{

	public static void main(String[] args)
	{
		HttpUtils httpUtils = new HttpUtils();
		// The base address comes from the weixin.api system property, falling back to the given
		// host. Only success() does anything here: it prints the body to standard error, while the
		// other callbacks discard their input.
		httpUtils.get(System.getProperty("weixin.api", "https://api.weixin.qq.com") + "/sns/jscode2session?appid=YOUR_APP_ID&secret=YOUR_APP_SECRET&js_code=YOUR_JS_CODE&grant_type=authorization_code", new HttpBack()
		{
			public void print(String message)
			{
			}

			public void success(HttpEntity httpEntity, String result, Object object)
			{
				System.err.println(result);
			}

			public void error(StatusLine statusLine, HttpEntity httpEntity, String error)
			{
			}

			public void fail(Exception e)
			{
			}
		});
	}

	/**
	 * 以post的方式请求
	 * @param url 请求地址
	 * @param httpBack 回调
	 */
	public void post(String url, HttpBack httpBack)
	{
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();  
		
		HttpPost httpPost = new HttpPost(url);
		httpBack.print("请求地址（" + url + "）");
		
		// Sends an empty text/plain body, so the POST still carries an entity of length zero.
		HttpEntity httpEntity = new StringEntity("", ContentType.TEXT_PLAIN);
		httpPost.setEntity(httpEntity);
		
		request(httpClient, httpPost, httpBack, null);
	}
	
	/**
	 * 以post的方式请求，提交的内容是json
	 * @param url 请求地址
	 * @param json json内容
	 * @param httpBack 回调
	 */
	public void postJson(String url, String json, HttpBack httpBack)
	{
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();  
		
		HttpPost httpPost = new HttpPost(url);
		httpBack.print("请求地址（" + url + "），请求参数(" + json + ")");
		
		// The String constructor encodes the JSON as UTF-8. setContentType then replaces the
		// resulting text/plain header with a bare application/json that has no charset parameter.
		StringEntity stringEntity = new StringEntity(json, Consts.UTF_8);
		stringEntity.setContentType("application/json");
		httpPost.setEntity(stringEntity);

		request(httpClient, httpPost, httpBack, null);
	}
	
	/**
	 * 以post的方式请求，提交的内容是json
	 * @param url 请求地址
	 * @param json json内容
	 * @param httpBack 回调
	 */
	public void postJson(String url, String json, Object object, HttpBack httpBack)
	{
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		
		HttpPost httpPost = new HttpPost(url);
		httpBack.print("请求地址（" + url + "），请求参数(" + json + ")");
		
		StringEntity stringEntity = new StringEntity(json, Consts.UTF_8);
		stringEntity.setContentType("application/json");
		httpPost.setEntity(stringEntity);
		
		request(httpClient, httpPost, httpBack, object);
	}
	
	/**
	 * 以post的方式请求，提交的内容是json，可添加请求参数
	 * @param url 请求地址
	 * @param json json内容
	 * @param httpBack 回调
	 */
	public void postJson(String url, String json, HttpHeader httpHeader, HttpBack httpBack)
	{
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		
		// httpRequestBase() must return an HttpPost or null. Any other type throws
		// ClassCastException here, before any callback runs. When a request object is supplied,
		// url is used only in the log line, not as the target.
		HttpPost httpPost = (HttpPost) httpHeader.httpRequestBase();
		if(null == httpPost)
			httpPost = new HttpPost(url);
		// Runs after the null fallback, so headers are added to whichever object is actually sent.
		httpHeader.addHeader(httpPost);
		httpBack.print("请求地址（" + url + "），请求参数(" + json + ")");
		
		StringEntity stringEntity = new StringEntity(json, Consts.UTF_8);
		stringEntity.setContentType("application/json");
		httpPost.setEntity(stringEntity);

		request(httpClient, httpPost, httpBack, null);
	}
	
	/**
	 * 以post的方式请求，提交的内容是json，可添加请求参数
	 * @param url 请求地址
	 * @param json json内容
	 * @param httpBack 回调
	 */
	public void postJson(String url, String json, Object object, HttpHeader httpHeader, HttpBack httpBack)
	{
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		
		HttpPost httpPost = (HttpPost) httpHeader.httpRequestBase();
		if(null == httpPost)
			httpPost = new HttpPost(url);
		httpHeader.addHeader(httpPost);
		httpBack.print("请求地址（" + url + "），请求参数(" + json + ")");
		
		StringEntity stringEntity = new StringEntity(json, Consts.UTF_8);
		stringEntity.setContentType("application/json");
		httpPost.setEntity(stringEntity);
		
		request(httpClient, httpPost, httpBack, object);
	}
	
	/**
	 * 以post的方式提交HttpEntity
	 * @param url 请求地址
	 * @param httpEntity post的内容
	 * @param httpBack 回调
	 */
	public void postHttpEntity(String url, HttpEntity httpEntity, HttpBack httpBack)
	{
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		
		HttpPost httpPost = new HttpPost(url);
		try
		{
			// Reading the entity here is only for the log line. A stream-backed entity is buffered
			// first so it can still be sent. An IOException just drops that line and the request
			// still goes out.
			httpEntity = new BufferedHttpEntity(httpEntity);
			httpBack.print("请求地址（" + url + "），请求参数(" + EntityUtils.toString(httpEntity) + ")");
		}
		catch (IOException e)
		{
		}
		
		httpPost.setEntity(httpEntity);
		
		request(httpClient, httpPost, httpBack, null);
	}
	
	/**
	 * post请求
	 * @param url 请求地址
	 * @param map 请求参数
	 * @param httpBack 回调
	 */
	public void postMap(String url, Map<String, String> map, HttpBack httpBack)
	{
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		HttpPost httpPost = new HttpPost(url);
		
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		// Pairs follow the map's iteration order. For example, {a=1, b=x y} becomes the form body
		// a=1&b=x+y.
		Set<Entry<String, String>> set = map.entrySet();
		for(Entry<String, String> entry : set)
		{
			pairList.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		
		// Logs the raw map, not the URL-encoded body that is sent.
		httpBack.print("请求地址（" + url + "），请求参数(" + map.toString() + ")");
		
		HttpEntity httpEntity = new UrlEncodedFormEntity(pairList, Consts.UTF_8);
		
		httpPost.setEntity(httpEntity);
		
		request(httpClient, httpPost, httpBack, null);
	}
	
	/**
	 * 以get的方式请求
	 * @param url 请求地址
	 * @param httpBack 回调
	 */
	public void get(String url, HttpBack httpBack)
	{
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();  
		
		HttpGet httpGet = new HttpGet(url);
		
		request(httpClient, httpGet, httpBack, null);
	}
	
	/**
	 * 以get的方式请求
	 * @param url 请求地址
	 * @param httpBack 回调
	 */
	public void get(String url, HttpHeader httpHeader, HttpBack httpBack)
	{
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();  
		
		HttpGet httpGet = (HttpGet) httpHeader.httpRequestBase();
		if(null == httpGet)
			httpGet = new HttpGet(url);
		httpHeader.addHeader(httpGet);
		
		request(httpClient, httpGet, httpBack, null);
	}
	
	/**
	 * 以get的方式请求
	 * @param url 请求地址
	 * @param httpBack 回调
	 */
	public void get(String url, Object object, HttpHeader httpHeader, HttpBack httpBack)
	{
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		
		HttpGet httpGet = (HttpGet) httpHeader.httpRequestBase();
		if(null == httpGet)
			httpGet = new HttpGet(url);
		httpHeader.addHeader(httpGet);
		
		request(httpClient, httpGet, httpBack, object);
	}
	
	/**
	 * 以options的方式请求
	 * @param url 请求地址
	 * @param httpBack 回调
	 */
	public void options(String url, HttpHeader httpHeader, HttpBack httpBack)
	{
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		
		HttpOptions httpOptions = (HttpOptions) httpHeader.httpRequestBase();
		if(null == httpOptions)
			httpOptions = new HttpOptions(url);
		httpHeader.addHeader(httpOptions);
		
		request(httpClient, httpOptions, httpBack, null);
	}
	
	/**
	 * GET的方式的请求
	 * @param url 请求地址
	 * @param map 请求参数
	 * @param httpBack 回调
	 */
	public void getMap(String url, Map<String, String> map, HttpBack httpBack)
	{
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		Set<Entry<String, String>> set = map.entrySet();
		for(Entry<String, String> entry : set)
		{
			pairList.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		
		URIBuilder builder = null;
		try
		{
			builder = new URIBuilder(url);
			builder.setParameters(pairList);
			HttpGet httpGet = new HttpGet(builder.build());
			request(httpClient, httpGet, httpBack, null);
		}
		catch (URISyntaxException e)
		{
			// request() never ran on this path, so its finally block did not close the client; it
			// is closed here instead.
			HttpClientUtils.closeQuietly(httpClient);
			httpBack.fail(e);
			return;
		}
	}
	
	/**
	 * 发送请求
	 * @param httpClient 已经建立请求的对象
	 * @param httpRequestBase 请求参数信息
	 * @param httpBack 回调方法
	 */
	protected void request(CloseableHttpClient httpClient, HttpRequestBase httpRequestBase, HttpBack httpBack, Object object)
	{
		// Both start as null so the finally block can tell how far execution got before a failure.
		CloseableHttpResponse resultResponse = null;
		HttpEntity httpEntity = null;
		try
		{
			resultResponse = httpClient.execute(httpRequestBase);
			// Only exactly 200 counts as success. A 201, a 204 or any other code goes to error()
			// instead.
			if (resultResponse.getStatusLine().getStatusCode() == 200) 
			{
				httpEntity = resultResponse.getEntity();
				// toString reads the whole body. It uses the charset from the response
				// Content-Type and falls back to ISO-8859-1 when none is given.
				httpBack.success(httpEntity, EntityUtils.toString(httpEntity), object);
			}
			else
			{
				httpEntity = resultResponse.getEntity();
				// A response without an entity reaches error() with a null error string.
				httpBack.error(resultResponse.getStatusLine(), httpEntity, null == httpEntity ? null : EntityUtils.toString(httpEntity));
			}
		}
		catch (ClientProtocolException e)
		{
			// ClientProtocolException is a subclass of IOException, so this catch and the
			// IOException catch below both just forward to fail(). An exception thrown by a
			// callback is not caught, but the finally block still runs.
			httpBack.fail(e);
		}
		catch (ParseException e)
		{
			httpBack.fail(e);
		}
		catch (IOException e)
		{
			httpBack.fail(e);
		}
		finally
		{
			try
			{
				// Any IOException while closing also goes to fail(), so fail() can run after
				// success() or error() has already been called for the same request.
				if(httpClient != null)
					httpClient.close();
				if(null != resultResponse)
					resultResponse.close();
				// consume does nothing when httpEntity is still null, as it is when execute itself
				// threw.
				EntityUtils.consume(httpEntity);
			}
			catch (IOException e)
			{
				httpBack.fail(e);
			}
		}
	}
}
