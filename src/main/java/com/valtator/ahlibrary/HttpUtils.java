/*
 * Sends HTTP requests through OkHttp and delivers each result to the caller's Callback
 * asynchronously. Every sender except postFile uses one client that getInstance builds lazily with
 * 10-second connect and read timeouts. The JSON posts read SdkConfig.authToken on each call and
 * add a Bearer header only when it is non-empty, while the longer doPostJson overload signs its
 * headers with a SHA-256 digest instead. The remaining helpers turn random bytes and digests into
 * lowercase hex strings.
 */
package com.valtator.ahlibrary;

import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 网络访问工具类
 * 注意：权限配置（AndroidManifest添加）
 * <uses-permission android:name="android.permission.INTERNET"></uses-permission>
 * post
 * 键值对方式：HttpUtils.doPost(address, map, callback);
 * json方式：HttpUtils.doPost(address, json, callback);
 * get
 * HttpUtils.doGet(URL, callback);
 */
class HttpUtils {
    /**
     * Content type for the string bodies of doPost(String) and both doPostJson overloads; its
     * charset=utf-8 makes OkHttp encode the JSON text as UTF-8.
     */
    private static final MediaType
            JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType DATA = MediaType.parse("multipart/form-data");
    /**
     * Seconds, used for both the connect and read timeouts, and read only when the shared client
     * is first built.
     */
    private static int timeOut = 10;
    private static OkHttpClient client;

    private HttpUtils() {
    }

    public static void doGet(String urlPath, String models, Callback cb) {
        // The models value goes out as the raw "auth_token" header, not as a Bearer token, and
        // SdkConfig.authToken is ignored here.
        Request request = new Request.Builder().url(urlPath).addHeader("auth_token", models).build();
        HttpUtils.getInstance().newCall(request).enqueue(cb);
    }

    public static void doGet(String urlPath, Callback cb) {
        Request request = new Request.Builder().url(urlPath).build();
        HttpUtils.getInstance().newCall(request).enqueue(cb);
    }

    public static void doPost(String urlPath, String json, Callback cb) {
        //创建request请求
        RequestBody body = RequestBody.create(JSON, json);
        Request request;
        // TextUtils.isEmpty is true for both null and "", so in either case the request goes out
        // with no Authorization header. The token is read per call, so setting it later affects
        // only later requests.
        if (TextUtils.isEmpty(SdkConfig.authToken)) {
            request = new Request.Builder().url(urlPath).post(body).build();
        } else {
            request = new Request.Builder()
                    .url(urlPath)
                    .addHeader("Authorization", "Bearer " + SdkConfig.authToken)
                    .post(body)
                    .build();
        }
        HttpUtils.getInstance().newCall(request).enqueue(cb);
    }

    /**
     * The whole data string is sent as a single multipart form field named "parameters", with no
     * Authorization header.
     */
    public static void doPostByData(String urlPath, String data, Callback cb) {
        //创建request请求
        RequestBody req = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("parameters", data)
                .build();
        Request request = new Request.Builder().url(urlPath).post(req).build();
        HttpUtils.getInstance().newCall(request).enqueue(cb);
    }

    public static void doPostJson(String urlPath, String json, Callback cb) {
        //创建request请求
        RequestBody body = RequestBody.create(JSON, json);
        Request request;
        if (TextUtils.isEmpty(SdkConfig.authToken)) {
            request = new Request.Builder().url(urlPath).post(body).build();
        } else {
            request = new Request.Builder()
                    .url(urlPath)
                    .addHeader("Authorization", "Bearer " + SdkConfig.authToken)
                    .post(body)
                    .build();
        }
        LogUtils.i("call", request.toString());
        HttpUtils.getInstance().newCall(request).enqueue(cb);
    }

    public static void doPostJson(String urlPath, String json,
                                  String subscriptionKey, String appSecret, String timestamp, String nonce,
                                  String valtatorMac, String packageName,
                                  Callback cb) {
        //创建request请求
        RequestBody body = RequestBody.create(JSON, json);
        // The fields are joined in this fixed order, with appSecret appended straight after the
        // timestamp. For example, key "k", mac "m", nonce "n", package "p", timestamp "1" and
        // secret "s" hash the text
        // "Api-Subscription-Key=k&valtator-mac=m&nonce=n&package-name=p&timestamp=1s", so
        // reordering changes the sign.
        String sign = sha256("Api-Subscription-Key=" + subscriptionKey + "&valtator-mac=" + valtatorMac + "&nonce=" + nonce + "&package-name=" + packageName + "&timestamp=" + timestamp + appSecret);
        // Every signed value except appSecret is also sent as its own header next to sign; this
        // overload never adds the Bearer header.
        Request request = new Request.Builder()
                .url(urlPath)
                .addHeader("Api-Subscription-Key", subscriptionKey)
                .addHeader("timestamp", timestamp)
                .addHeader("nonce", nonce)
                .addHeader("valtator-mac", valtatorMac)
                .addHeader("package-name", packageName)
                .addHeader("sign", sign)
                .post(body)
                .build();
        LogUtils.i("call", request.toString());
        HttpUtils.getInstance().newCall(request).enqueue(cb);
    }

    private static void addParams(FormBody.Builder builder, Map<String, String> params) {
        if (params != null) {
            for (String key : params.keySet()) {
                builder.add(key, params.get(key));
            }
        }
    }

    /**
     * The map must not be null. Null or empty keys are skipped, and the other pairs go out as a
     * URL-encoded form in the map's iteration order, without an Authorization header.
     */
    public static void doPost(String urlPath, Map<String, String> map, Callback cb) {
        //创建request请求
        FormBody.Builder builder = new FormBody.Builder();
        //跳过空的键
        Set<String> set = map.keySet();
        for (String key : set) {
            if (!TextUtils.isEmpty(key)) {
                builder.add(key, map.get(key));
            }
        }
        Request request = new Request.Builder().url(urlPath).post(builder.build()).build();
        LogUtils.i("call", request.toString());
        HttpUtils.getInstance().newCall(request).enqueue(cb);
    }

    /**
     * The second check inside the class lock means threads racing on first use still build only
     * one client; later calls skip the lock.
     */
    private static OkHttpClient getInstance() {
        if (client == null) {
            synchronized (HttpUtils.class) {
                if (client == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    //超时时间设置
                    client = builder.connectTimeout(timeOut, TimeUnit.SECONDS)
                            .readTimeout(timeOut, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return client;
    }

    /**
     * 生成随机字符串
     *
     * @param length 字符串长度
     * @return 随机字符串
     */
    public static String getRandomString(int length) { //length表示生成字符串的长度
        SecureRandom random = new SecureRandom();


        // The method makes half as many random bytes as length, each printed as two hex digits. So
        // 16 gives 8 bytes and 16 characters, 7 gives 3 bytes and 6 characters, 0 or 1 gives "",
        // and -2 or lower throws NegativeArraySizeException.
        byte[] bytes = new byte[length / 2];
        random.nextBytes(bytes);
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bytes) {
            stringBuilder.append(String.format(Locale.getDefault(), "%02x", b));
        }
        return stringBuilder.toString();
    }

    /**
     * Hashes the UTF-8 bytes of str into 64 lowercase hex characters and logs both the input and
     * the result. If the algorithm or charset is unavailable, it prints the stack trace and
     * returns "".
     */
    public static String getSHA256(String str) {
        LogUtils.i("getSHA256", "getSHA256 == " + str);
        MessageDigest messageDigest;
        String encodestr = "";
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(str.getBytes("UTF-8"));
            encodestr = byte2HexSHA(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        LogUtils.i("getSHA256", "getSHA256 encodestr == " + encodestr);
        return encodestr;
    }

    private static String byte2HexSHA(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer();
        String temp = null;
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a negative byte into 0–255, so (byte) -1 gives "ff" rather
            // than "ffffffff", and 0x0a gives "a", which is then padded to "0a".
            temp = Integer.toHexString(bytes[i] & 0xFF);
            if (temp.length() == 1) {
                //1得到一位的进行补0操作
                stringBuffer.append("0");
            }
            stringBuffer.append(temp);
        }
        return stringBuffer.toString();
    }

    private static String judgeType(String path) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String contentTypeFor = fileNameMap.getContentTypeFor(path);
        if (contentTypeFor == null) {
            contentTypeFor = "application/octet-stream";
        }
        return contentTypeFor;
    }

    public static void postFile(String url, String filePath, Callback callback) {
        // Each call builds a new client with OkHttp's default timeouts instead of the shared one,
        // and adds the Authorization header without checking authToken.
        OkHttpClient httpClient = new OkHttpClient();
        MultipartBody.Builder requestBody = new MultipartBody.Builder();
        final File file = new File(filePath);
        if (file.exists()) {
            RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), file);
            requestBody.setType(MultipartBody.FORM).addFormDataPart("file", file.getName(), body);

            httpClient.newCall(new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + SdkConfig.authToken)
                    .post(requestBody.build())
                    .build()).enqueue(callback);
        } else {
            // A missing file is reported synchronously on the caller's thread with a null Call, so
            // onFailure must not dereference the call in this case.
            callback.onFailure(null, new FileNotFoundException(filePath));
        }
    }

    /**
     * Gives the same hex digest as getSHA256, but encodes with the platform default charset and
     * logs nothing. It returns null rather than "" when SHA-256 is unavailable; the signed
     * doPostJson uses this method for its sign header.
     */
    private static String sha256(String data) {
        try {
            // 定义算法名称
            String algorithmName = "SHA-256";
            // 获取指定算法的实例
            MessageDigest messageDigest = MessageDigest.getInstance(algorithmName);
            // 获取需要计算摘要内容的字节数组
            byte[] bytes = data.getBytes(Charset.defaultCharset());
            // 计算摘要
            byte[] digestBytes = messageDigest.digest(bytes);

            StringBuilder hexStringBuilder = new StringBuilder();
            for (byte b : digestBytes) {
                // 对每个字节进行16进制表示
                String hex = Integer.toHexString(b & 0xff);
                // 如果十六进制字符串的长度为1，就在字符串的开头添加一个"0"字符，以保证每个十六进制字符串都是两个字符长度
                if (hex.length() == 1) {
                    hexStringBuilder.append('0');
                }
                hexStringBuilder.append(hex);
            }

            return hexStringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
