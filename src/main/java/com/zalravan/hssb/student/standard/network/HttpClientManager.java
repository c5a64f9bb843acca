/*
 * Sends requests to the application's servers and turns their responses into JSONObject values,
 * using Apache HttpClient for most calls and OkHttp for the experience endpoints. Each
 * Apache-based method builds a fresh client through getClient and shuts its connection manager
 * down afterwards, so no connections are shared between calls. httpPostRequest buffers the
 * response entity before that shutdown, so callers such as httpPostRequestJSON can still read it.
 * Failures are logged through Log and CommonUtil.writeLog, some paths also record them in
 * ErrorData, and the methods mostly report failure by returning null.
 */
package com.zalravan.hssb.student.standard.network;

import android.content.Context;

import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.ErrorData;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.Log4jHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Holds only the context and logger used on failure paths; no HTTP client or connection is kept
 * between calls.
 */
public class HttpClientManager {

    private final String TAG = "[HttpClientManager]";
    /**
     * 10 * 1000 ms gives 10 s to establish a connection on the plain http scheme registered in
     * getClient.
     */
    private final int HTTPS_CONNECTION_TIMEOUT = 10 * 1000;
    /**
     * 20 s socket read timeout, the longest wait for data once connected.
     */
    private final int HTTPS_SOCKET_TIMEOUT = 20 * 1000;
    private final int HTTP_PORT = 80;
    private final int HTTPS_PORT = 443;
    private Context mContext;
    private Logger mLogger;

    /**
     * The context is handed to CommonUtil.writeLog on each logged failure, and the logger is named
     * after the runtime class's simple name.
     */
    public HttpClientManager(Context context) {
        mLogger = Log4jHelper.getLogger(getClass().getSimpleName());
        this.mContext = context;
    }

    /**
     * Builds a new DefaultHttpClient with its own thread-safe connection pool on every call, and
     * returns null after logging if setup throws. The caller owns the returned client and releases
     * its sockets by shutting down its connection manager.
     */
    public DefaultHttpClient getClient() {
        DefaultHttpClient ret = null;
        try {
            HttpParams params = new BasicHttpParams();	// Settings
            HttpConnectionParams.setConnectionTimeout(params, HTTPS_CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, HTTPS_SOCKET_TIMEOUT);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "utf-8");
            // Disables Expect: 100-continue, so POST bodies are sent at once instead of waiting
            // for an interim reply from the server.
            params.setParameter("http.protocol.expect-continue", false);

            // Caps this client's pool at 5 concurrent connections to the same host.
            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(5));

            // only the plain http scheme is registered
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), HTTP_PORT));

            ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);

            ret = new DefaultHttpClient(manager, params);
        } catch (Exception e) {
            Log.e(TAG, "HTTP getClient ERROR : " + e);
            CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
        }

        return ret;
    }

    /**
     * Posts data as a string body and returns the response with its entity fully buffered in
     * memory. It returns null if the request cannot be built, sent or read. A null data sends a
     * POST with no body.
     */
    public HttpResponse httpPostRequest(String url, String data) {
        HttpResponse response = null;

        DefaultHttpClient defaultClient = getClient();
        HttpPost postRequest = null;

        try {
            // A malformed url makes the constructor throw, so null is returned before anything is
            // sent.
            postRequest = new HttpPost(url);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (data != null) {
            try {
                // StringEntity(String) applies its own default charset and content type. The utf-8
                // content-charset parameter set in getClient does not change them.
                postRequest.setEntity(new StringEntity(data));
            } catch (Exception e) {
                Log.e(TAG, "HTTP SEND ENTITY ERROR : " + e);
                CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
                defaultClient.getConnectionManager().shutdown();
                return null;
            }
        }

        try {
            response = defaultClient.execute(postRequest);
        } catch (Exception e) {
            Log.e(TAG, "HTTP SEND REQUEST ERROR : " + e);
            CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
            defaultClient.getConnectionManager().shutdown();
            ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_REQUEST, e);
            return null;
        }

        if (response != null) {
            int statusCode = response.getStatusLine().getStatusCode();
            Log.e(TAG, "[HTTP-STATUS-CODE]: " + statusCode);

            // Retry
            if (statusCode == 400 || statusCode == 404) {
                Log.e(TAG, "[HTTP-ERROR]: 400-404 Error Retry!!!");
                try {
                    if (response.getEntity() != null) {
                        response.getEntity().consumeContent();
                    }
                    Thread.sleep(200);
                    // The retried response replaces the first one without further checks, so a
                    // second 400 or 404 goes back to the caller.
                    response = defaultClient.execute(postRequest);
                } catch (Exception e) {
                    CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
                    Log.e(TAG, "HTTP SEND REQUEST ERROR : " + e);
                    defaultClient.getConnectionManager().shutdown();
                    ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_REQUEST, e);
                    return null;
                }
            }
        }

        if (response != null && response.getEntity() != null) {
            try {
                // Buffering reads the whole body into memory now, so it stays readable after the
                // connection manager is shut down below.
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            } catch (Exception e) {
                Log.e(TAG, "HTTP READ RESPONSE ERROR : " + e);
                CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
                defaultClient.getConnectionManager().shutdown();
                ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_REQUEST, e);
                return null;
            }
        }
        // This shutdown closes every connection in the pool of this one-off client.
        defaultClient.getConnectionManager().shutdown();

        return response;
    }

    /**
     * Posts the JSON as text and parses the body only when the final status is exactly 200. Any
     * other status, a null response or unparsable JSON gives null. Parse errors are also recorded
     * in ErrorData.
     */
    public JSONObject httpPostRequestJSON(String url, JSONObject data) {
        HttpResponse res;

        if (data == null)
            res = httpPostRequest(url, null);
        else
            res = httpPostRequest(url, data.toString());
        if (res != null) {
            HttpEntity entity = res.getEntity();

            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // writeTo can read the body here because httpPostRequest already buffered the
                // entity. output.toString() then decodes the bytes with the platform default
                // charset.
                entity.writeTo(output);
                if (res.getStatusLine().getStatusCode() == org.apache.http.HttpStatus.SC_OK)    // 200
                {
                    return new JSONObject(output.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, "HTTP JSON REQUEST ERROR : " + e);
                CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
                e.printStackTrace();
                ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_REQUEST, e);
            }
        }

        return null;
    }

    /**
     * Sends five text fields as multipart form data to the device-info endpoint. It returns parsed
     * JSON only for a 2xx status with a non-empty body, and null otherwise. The finally block
     * shuts down the client on every path, including the early returns.
     */
    public JSONObject requestCurrentDeviceInfo(String dev_serial, String customer_no, String firmware_ver, String model_name, String agree) {
        DefaultHttpClient client = null;

        try {
            client = getClient();

            String url = ServiceCommon.PM_SERVER_URL + "sendCommonCurrentDevInfo";

            HttpPost httppost = new HttpPost(url);

            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            multipartEntityBuilder.addTextBody("dev_serial", dev_serial);
            multipartEntityBuilder.addTextBody("customer_no", customer_no);
            multipartEntityBuilder.addTextBody("firmware_ver", firmware_ver);
            multipartEntityBuilder.addTextBody("model_name", model_name);
            multipartEntityBuilder.addTextBody("agree", agree);

            HttpEntity reqEntity = multipartEntityBuilder.build();
            httppost.setEntity(reqEntity);

            HttpResponse response = client.execute(httppost);
            if(response == null) {
                return null;
            }

            int statusCode = response.getStatusLine().getStatusCode();
            if(200 <=  statusCode && statusCode < 300) {
                HttpEntity responseBody = response.getEntity();
                String body = getResponseBody(responseBody);
                if(body == null || body.length() == 0) {
                    return null;
                }

                return new JSONObject(body);
            }

        } catch(Exception ex) {
            ex.printStackTrace();
            CommonUtil.writeLog(mContext, mLogger, ex.fillInStackTrace().toString());
        } finally {
            if(client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        return null;
    }


    /**
     * Reads the entity as UTF-8 text line by line. readLine drops line breaks, so a body of "a\nb"
     * comes back as "ab". A null stream gives an empty string, and a null entity throws
     * IllegalArgumentException. An unknown length of -1 passes the size check.
     */
    public String getResponseBody(final HttpEntity entity) throws IOException, ParseException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }

        InputStream instream = entity.getContent();
        if (instream == null) {
            return "";
        }

        if (entity.getContentLength() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
        }

        StringBuilder buffer = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
        try {
            String readLine;
            while ((readLine = in.readLine()) != null) {
                buffer.append(readLine);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            instream.close();
            in.close();
        }

        return buffer.toString();
    }

    /**
     * Issues a GET to url and attaches data as a request body when data is non-null. It parses
     * JSON from a 2xx response with a non-empty body. Otherwise it logs the status or the error
     * and returns null.
     */
    public JSONObject httpGetRequest(String url, String data) {
        DefaultHttpClient client = null;
        try {
            client = getClient();

            HttpRequestBase get = new HttpGet(url);

            if(data != null) {
                // HttpGet cannot carry an entity, so this anonymous entity-enclosing request
                // reports GET as its method while still accepting setEntity.
                HttpEntityEnclosingRequestBase getWithBody = new HttpEntityEnclosingRequestBase() {
                    @Override
                    public String getMethod() {
                        return HttpGet.METHOD_NAME;
                    }
                };
                // Reuses the URI that HttpGet parsed from url, so both branches reject a malformed
                // url in the same way.
                getWithBody.setURI(get.getURI());
                getWithBody.setEntity(new StringEntity(data));
                get = getWithBody;
            }

            HttpResponse response = client.execute(get);
            if(response == null) {
                return null;
            }

            int statusCode = response.getStatusLine().getStatusCode();
            if(200 <=  statusCode && statusCode < 300) {
                HttpEntity responseBody = response.getEntity();

                String body = getResponseBody(responseBody);
                if(body == null || body.length() == 0) {
                    CommonUtil.writeLog(mContext, mLogger, "no reponse from server");
                    return null;
                }
                return new JSONObject(body);
            } else {
                CommonUtil.writeLog(mContext, mLogger, "HTTP-STATUS-CODE = " + statusCode);
            }


        } catch(Exception ex) {
            ex.printStackTrace();
            CommonUtil.writeLog(mContext, mLogger, ex.fillInStackTrace().toString());
        } finally {
            if(client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        return null;
    }

    /**
     * Posts the coupon number as a URL-encoded form to the check endpoint and parses any non-empty
     * body as JSON without looking at the status code. Any exception is logged and returns null.
     */
    public JSONObject requestCheckExperience(String exp_coupon_no) {

        JSONObject retValue = null;

        String url = ServiceCommon.EXPERIENCE_SERVER_URL + "check_experience.do";

        String strP = null;

        try {

            // A new OkHttpClient is built on each call, so no connection pool or cache is shared
            // with other calls.
            OkHttpClient client = new OkHttpClient();

            RequestBody body = new FormBody.Builder()
                    .add("exp_coupon_no", exp_coupon_no)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            Response response = client.newCall(request).execute();
            // string() reads the whole response body into memory and closes it.
            strP = response.body().string();

            if(strP != null && strP.length() != 0) {
                retValue = new JSONObject(strP);
            }

        } catch (Exception e) {

            Log.e(TAG, "requestCheckExperience Exception : " + e);

            return null;
        }

        return retValue;
    }

    /**
     * isStart chooses the start or end endpoint. isStart must be non-null, because it is unboxed
     * for the comparison outside the try block. Parsing works as in requestCheckExperience,
     * ignoring the status code, but exceptions here are dropped without logging.
     */
    public JSONObject requestExperienceResult(Boolean isStart, String exp_coupon_no, String param_time, String product_no, String product_name) {

        String url = null;
        if(isStart == true) {
            url = ServiceCommon.EXPERIENCE_SERVER_URL + "start_experience.do";
        } else {
            url = ServiceCommon.EXPERIENCE_SERVER_URL + "end_experience.do";
        }
        String strP = null;

        try {

            OkHttpClient client = new OkHttpClient();


            // Form values such as product_name are percent-encoded as EUC-KR bytes instead of
            // OkHttp's default UTF-8.
            RequestBody body = new FormBody.Builder(Charset.forName("EUC-KR"))
                    .add("exp_coupon_no", exp_coupon_no)
                    .add("param_time", param_time)
                    .add("product_no", product_no)
                    .add("product_name", product_name)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            Response response = client.newCall(request).execute();
            strP = response.body().string();

            if(strP != null && strP.length() != 0) {
                return new JSONObject(strP);
            }
        } catch (Exception e) {}

        return null;
    }

}
