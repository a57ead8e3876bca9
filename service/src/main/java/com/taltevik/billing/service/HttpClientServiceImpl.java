/*
 * Sends GET, form POST and JSON POST requests through an injected CloseableHttpClient, attaching
 * the injected RequestConfig to each request. Status code, reason phrase and body are wrapped in
 * an HttpResult. The parameterised GET builds a query string and delegates to the single-URL GET;
 * the no-argument POST delegates to the form POST with a null map. Failures during execution are
 * logged and give a null result, and each method closes its response in a finally block.
 */
package com.taltevik.billing.service;

import com.taltevik.billing.fs.HttpResult;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 描述： CUS上请求的client服务
 */
@Service
public class HttpClientServiceImpl implements HttpClientService {

 
    /**
     * 日志记录器
     */
    protected static Logger logger = LogManager.getLogger(HttpClientServiceImpl.class.getName());

    /**
     * Shared client bean: this class closes each response but never closes the client itself.
     */
    @Autowired
    private CloseableHttpClient httpClient;
    /**
     * Holds the client library's per-request settings; every request built below receives it
     * through setConfig.
     */
    @Autowired
    private RequestConfig requestConfig;

    /**
     * The body is read only for status 200, so any other status yields an HttpResult whose data is
     * null. Any exception, such as a malformed URL or an I/O failure, yields null.
     */
    @Override
    public HttpResult doGet(String url) {
        logger.info("doGet - begin, url:{}", url);
        HttpResult result = null;

        CloseableHttpResponse response = null;
        try {
            // The decoded form is only logged; the request below is built from the url as given,
            // still encoded.
            String decUrl = URLDecoder.decode(url, "UTF-8");
            logger.info("doGet -URLDecoder , url:{}", decUrl);
            HttpGet httpGet = new HttpGet(url);
            httpGet.setConfig(requestConfig);
            response = httpClient.execute(httpGet);
            response.getStatusLine().getReasonPhrase();
            result = new HttpResult(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase(), null);
            if (response.getStatusLine().getStatusCode() == 200) {
                //获取数据
                result.setData(EntityUtils.toString(response.getEntity(), "UTF-8"));
                logger.info("doGet - end, result: {}", result);
            } else {
                logger.info("doGet - end, result: {}", result);
            }
        } catch (Exception e) {
            logger.error("doGet - error", e);
            result = null;
        } finally {
            // Closing in finally releases the connection even when reading the body failed; a
            // failure to close is logged and leaves the result unchanged.
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception e) {
                logger.error("doGet - error", e);
            }
        }
        logger.info("doGet - end, result: {}", result);
        return result;
    }

    /**
     * Adds each map entry as a query parameter, which URIBuilder encodes, then reuses
     * doGet(String) so status handling is shared; for example url /q with {a=1} requests /q?a=1. A
     * null map makes keySet throw, which is caught and gives null.
     */
    @Override
    public HttpResult doGet(String url, Map<String, String> paramMap) {

        logger.info("doGet - begin, url:{}, paramMap:{}", url, paramMap);

        HttpResult result = null;

        try {
            //定义请求的参数
            URIBuilder uriBuilder = new URIBuilder(url);

            Set<String> keyset = paramMap.keySet();
            for (String key : keyset) {
                String value = paramMap.get(key);
                uriBuilder.addParameter(key, value);
            }
            result = doGet(uriBuilder.build().toString());
        } catch (Exception e) {
            logger.info("doGet - error", e);
            result = null;
        }
        logger.info("doGet - end, result:{} ", result);
        return result;
    }

    /**
     * Unlike doGet, this reads the body for every status, so a 500 response still returns its
     * content. The request is built before the try, so an invalid url throws out of this method
     * instead of returning null.
     */
    @Override
    public HttpResult doPost(String url, Map<String, String> paramMap) {

        logger.info("doPost - begin, url:{}, paramMap:{} ", url, paramMap);

        HttpResult result = null;

        HttpPost httpPost = new HttpPost(url);
        httpPost.setConfig(requestConfig);
        // A null map sends the POST with no entity at all, which doPost(String) relies on.
        if (paramMap != null) {
            List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
            Set<String> keyset = paramMap.keySet();
            for (String key : keyset) {
                String value = paramMap.get(key);
                nameValuePairList.add(new BasicNameValuePair(key, value));
            }
            // Form values are encoded with UTF-8, so non-ASCII characters become percent-encoded
            // UTF-8 bytes.
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairList, Charset.forName("UTF-8"));
            httpPost.setEntity(formEntity);
        }

        CloseableHttpResponse response = null;
        try {
            response = httpClient.execute(httpPost);
            result = new HttpResult(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase(), EntityUtils.toString(response.getEntity(), "UTF-8"));
        } catch (Exception e) {
            logger.info("doPost - error", e);
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception e) {
                logger.info("doPost - error", e);
            }
        }

        logger.info("doPost - end, result:{} ", result);
        return result;
    }

    /**
     * Delegates with a null map, so the request has no body. The outer catch covers exceptions
     * raised before the inner try, such as an invalid url rejected by the HttpPost constructor.
     */
    @Override
    public HttpResult doPost(String url) {
        logger.info("doPost - begin, url:{} ", url);
        HttpResult result = null;
        try {
            result = doPost(url, null);
        } catch (Exception e) {
            logger.error("doPost - error", e);
        }
        logger.info("doPost - end, result:{} ", result);
        return result;
    }

    /**
     * Sends the string unchanged with ContentType.APPLICATION_JSON; a null json sends a POST
     * without a body. As in the form POST, the body is read for any status, and an invalid url
     * throws instead of returning null.
     */
    @Override
    public HttpResult doPostJson(String url, String json) {

        logger.info("doPostJson - begin, url:{}, json:{} ", url, json);

        HttpResult result = null;

        HttpPost httpPost = new HttpPost(url);
        httpPost.setConfig(requestConfig);
        if (json != null) {
            StringEntity stringEntity = new StringEntity(json, ContentType.APPLICATION_JSON);
            httpPost.setEntity(stringEntity);
        }

        CloseableHttpResponse response = null;
        try {
            response = httpClient.execute(httpPost);
            result = new HttpResult(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase(), EntityUtils.toString(response.getEntity(), "UTF-8"));
        } catch (Exception e) {
            logger.error("doPostJson - error", e);
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception e) {
                logger.error("doPostJson - error", e);
            }
        }
        logger.info("doPostJson - end, result:{} ", result);

        return result;
    }
}
