/*
 * Routes an app's calls for a Bluetooth device, a websocket and a set of HTTP speech, translation
 * and OCR services through one shared instance. init must run first, because the permission checks
 * use the stored context and the ASR start methods use the AudioRecorder it builds. sdkAuth, login
 * and refreshLogin store tokens in static SdkConfig fields, and sdkAuth and login also set
 * isExternal, which every later speech request reads to choose its URL. An ASR session is an
 * AsrRecordThread fed with audio from the microphone listener or from sendAsrSingleData, and a
 * timeout runnable on the main-thread handler stops it. Results go back through each call's own
 * callback, or through sdkCallBack for SDK-wide events.
 */
package com.valtator.ahlibrary;

import android.Manifest.permission;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.LogUtils;
import com.valtator.ahlibrary.callback.ASRCallback;
import com.valtator.ahlibrary.callback.NMTCallBack;
import com.valtator.ahlibrary.callback.OcrCallBack;
import com.valtator.ahlibrary.callback.OcrTransCallBack;
import com.valtator.ahlibrary.callback.OperationListener;
import com.valtator.ahlibrary.callback.SdkCallBack;
import com.valtator.ahlibrary.callback.TTSCallBack;
import com.valtator.ahlibrary.entity.ConnectState;
import com.valtator.ahlibrary.entity.DictResp;
import com.valtator.ahlibrary.entity.ImageOcrResp;
import com.valtator.ahlibrary.entity.ImageTransReq;
import com.valtator.ahlibrary.entity.LangVoice;
import com.valtator.ahlibrary.entity.LoginInfoReq;
import com.valtator.ahlibrary.entity.LoginInfoResp;
import com.valtator.ahlibrary.entity.ResponseBean;
import com.valtator.ahlibrary.entity.SdkAuthReq;
import com.valtator.ahlibrary.entity.SocketType;
import com.valtator.ahlibrary.entity.TransReq;
import com.valtator.ahlibrary.entity.TransResp;
import com.valtator.ahlibrary.entity.TtsReq;
import com.valtator.ahlibrary.entity.UrlType;
import com.valtator.ahlibrary.websocket.bean.MessageCallBack;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Singleton entry point of the SDK. It forwards device work to BleManager and socket work to
 * SocketManager, and makes its own HTTP calls. isExternal picks the path family for every speech
 * request: /open-api/s/v1/... after sdkAuth, /app-api/speech/... after login.
 */
public class SdkManager {
    /**
     * Log tag: the fully qualified class name, used for most log lines here.
     */
    private static final String TAG = SdkManager.class.getName();

    /**
     * Receives SDK-wide errors, auth results and the dictionary result. It is null until
     * setSdkCallBack is called, and release sets it back to null.
     */
    private SdkCallBack sdkCallBack;
    /**
     * Filled by init, or lazily by connectDevice. It can stay null on hardware without Bluetooth.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Application context saved by init. connectDevice and the startAsr methods call
     * checkSelfPermission on it, so they need init to have run first.
     */
    private Context context;
    /**
     * The single instance, created lazily by getInstance.
     */
    private static SdkManager manager;
    /**
     * The current ASR session. Each start method replaces it, and only releaseAsr and release set
     * it back to null. The stop methods leave it assigned.
     */
    private AsrRecordThread recordByteThread;
    /**
     * Read on every request through getCurrentUrl. DEBUG selects the test host and any other value
     * selects the production host.
     */
    private UrlType urlType = UrlType.RELEASE;
    //外部
    private boolean isExternal = true;
    //请求地址
    private String requestUrl = "";
    /**
     * Cached language dictionary. Only a getDict response with code 0 fills it, and release clears
     * it.
     */
    private DictResp dictResp;
    /**
     * Created by init with the listener below, and set to null by release. The start and stop ASR
     * methods use it.
     */
    private AudioRecorder audioRecorder;
    //asr识别超时
    private long asrTimeOut = 60 * 1000;//60s

    /**
     * Request start time in milliseconds. getTtsData and transText set it just before they send,
     * and their response handlers subtract it to log the elapsed time.
     */
    private Long startTime = 0L;

    /**
     * Stops a second login while one is in flight. It is set just before the request is sent and
     * cleared on network failure, on any server answer and on a parse error.
     */
    private volatile Boolean isLogining = false;

    /**
     * Microphone bytes go to whichever AsrRecordThread is current. They are dropped when no session
     * exists.
     */
    private AudioRecorder.AudioRecorderListener listener = new AudioRecorder.AudioRecorderListener() {
        // Called with each captured chunk. The null check lets the recorder keep running after
        // releaseAsr without writing to a session.
        @Override
        public void onRecording(byte[] bytes) {
            if (recordByteThread != null) {
                recordByteThread.writeByte(bytes);
            }
        }

        @Override
        public void onFinishRecord() {

        }
    };

    /**
     * Bound to the main looper, so the ASR timeout runnables always run on the main thread,
     * wherever they were posted from.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Auto-session timeout. It is a separate Runnable instance, so stopAsrAuto's removeCallbacks
     * cancels only this timer and leaves a pending single-session timer alone.
     */
    private Runnable runnable = () -> stopAsrAuto();
    /**
     * Single-session timeout. startAsrSingle and startAsrSingle2 post it, and stopAsrSingle and
     * release remove it.
     */
    private Runnable runnableSingle = () -> stopAsrSingle();


    /**
     * Private, so instances come only from getInstance.
     */
    private SdkManager() {
        LogUtils.i(TAG, "can not initialize me...");
    }

    /**
     * Picks the host each request path is appended to. For example, with UrlType.DEBUG, getDict
     * posts to SdkConfig.TestUrl + "/app-api/system/get-dict".
     */
    private String getCurrentUrl() {
        return urlType == UrlType.DEBUG ? SdkConfig.TestUrl : SdkConfig.BaseUrl;
    }

    /**
     * Checks once without the lock as a fast path, then again inside the lock, so two threads
     * racing on the first call still build only one instance.
     */
    public static SdkManager getInstance() {
        if (manager == null) {
            synchronized (SdkManager.class) {
                if (manager == null) {
                    manager = new SdkManager();
                }
            }
        }
        return manager;

    }

    /**
     * 添加设备状态监听
     *
     * @param operationListener
     */
    public void addOperationListener(OperationListener operationListener) {
        // The listener is held by BleManager, so device events reach it without passing through
        // this class.
        BleManager.getInstance().addOperationListener(operationListener);
    }

    /**
     * 关闭SOCKET
     */
    public void closeSocket() {
        // Closes only the current connection. releaseSocket and release free the SocketManager
        // itself.
        SocketManager.getInstance().closeConnection();
    }



    /**
     * Reports code 100 and does not connect when there is no adapter or Bluetooth is off.
     * Otherwise it runs the runtime permission checks for the current API level, clears any
     * previous authorization and hands the device to BleManager.
     */
    public void connectDevice(BluetoothDevice device, boolean autoConnect) {
        // The adapter is fetched again here in case init found none or was not called.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            if (sdkCallBack != null) {
                sdkCallBack.onSdkError(100, "未打开蓝牙！", 0);
            }
        } else {
            // API 31 and above need BLUETOOTH_CONNECT. APIs 23 to 30 need fine location for
            // Bluetooth. Below 23 there is no runtime check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (context.checkSelfPermission(permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    if (sdkCallBack != null) {
                        sdkCallBack.onSdkError(300, "未检测到连接权限！", 0);
                    }
                }
            } else if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 30) {
                //6.0~11 需要申请定位权限
                if (context.checkSelfPermission(permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (sdkCallBack != null) {
                        sdkCallBack.onSdkError(300, "未检测到低版本所需的定位权限！", 0);
                    }
                }
            }
            // A new connection starts unauthenticated, so getAuthStatus returns false until
            // sdkAuth, login or refreshLogin succeeds again.
            SdkConfig.authStatus = false;
            SdkConfig.authToken = null;
            BleManager.getInstance().connect(device, autoConnect);
        }
    }

    /**
     * Builds the socket query from the stored token. For example, from "en" and to "fr" give
     * SocketUrl?type=<type.code>&token=<token>&from=en&to=fr. The to parameter is left out when it
     * is null or empty.
     */
    public void connectSocket(String from, String to, SocketType type, MessageCallBack messageCallBack) {
        String socketAddress = SdkConfig.SocketUrl + "?type=" + type.code + "&token=" + SdkConfig.authToken + "&from=" + from;
        if (!TextUtils.isEmpty(to)) {
            socketAddress += "&to=" + to;
        }
        SocketManager.getInstance().connectService(socketAddress, type, messageCallBack);

    }

    /**
     * 连接断开
     */
    public void disConnectDevice() {
        // The token is cleared together with the link, so socket and HTTP calls made after this
        // carry no token.
        SdkConfig.authStatus = false;
        SdkConfig.authToken = null;
        BleManager.getInstance().disconnect();
    }


    /**
     * Timeout in milliseconds (60000, or 60 s) that both ASR session kinds post to the handler.
     */
    public long getAsrTimeOut() {
        return asrTimeOut;
    }


    //鉴权状态
    public boolean getAuthStatus() {
        // A static flag shared by the whole process. Successful auth or refresh sets it, and
        // connectDevice, disConnectDevice and a rejected refresh clear it.
        return SdkConfig.authStatus;
    }


    public String getConnectMac() {
        return BleManager.getInstance().getConnectMac();
    }

    /**
     * 当前连接状态
     *
     * @return
     */
    public ConnectState getConnectState() {
        return BleManager.getInstance().getConnectState();
    }

    /**
     * 当前连接的设备
     *
     * @return
     */
    public BluetoothDevice getConnectedDevice() {
        return BleManager.getInstance().getConnectedDevice();
    }

    /**
     * 获取语种字典
     */
    public void getDict() {
        // Response code 0 is success. dictResp is cached whether or not sdkCallBack is set.
        HttpUtils.doPost(getCurrentUrl() + "/app-api/system/get-dict", "", new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A network failure reaches sdkCallBack as code 400 with the exception message.
                // The cached dictResp is left as it was.
                e.printStackTrace();
                if (sdkCallBack != null) {
                    sdkCallBack.onSdkError(400, e.getMessage(), 0);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String reString = response.body().string();
                LogUtils.i(TAG, reString);
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic type ResponseBean<DictResp>,
                // which erasure would otherwise lose, so Gson can build the data object.
                ResponseBean<DictResp> responseBean = gson.fromJson(reString, new TypeToken<ResponseBean<DictResp>>() {
                }.getType());
                // Only success updates the cache, so a failed refresh keeps the previous
                // dictionary.
                if (responseBean.getCode() == 0) {
                    dictResp = responseBean.getData();
                }
                if (sdkCallBack != null) {
                    if (responseBean.getCode() == 0) {
                        sdkCallBack.onDictResult(0, "请求成功！", responseBean.getData());
                    } else {
                        // The server's own code goes in the third argument, and the SDK code is
                        // fixed at 400.
                        sdkCallBack.onSdkError(400, responseBean.getMsg(), responseBean.getCode());
                    }
                }
            }
        });
    }

    /**
     * Null until a getDict call succeeds, and null again after release.
     */
    public DictResp getDictResp() {
        return dictResp;
    }

    public String getLastDeviceMac() {
        return BleManager.getInstance().getLastDeviceMac();
    }

    /**
     * Returns the expiry value exactly as the last successful sdkAuth, login or refresh received
     * it. No conversion is applied.
     */
    public long getLoginExpiresTime() {
        return SdkConfig.expiresTime;
    }

    /**
     * 当前生产测试地址
     *
     * @return
     */
    public String getReleaseUlr() {
        // Always the production host, whatever urlType is set to.
        return SdkConfig.BaseUrl;
    }


    /**
     * 获取服务初始化的状态
     *
     * @return
     */
    public boolean getServiceInit() {
        return BleManager.getInstance().isServiceInit();
    }

    public void getSleepTime() {
        BleManager.getInstance().getSleepTime();
    }

    /**
     * 当前调试测试地址
     *
     * @return
     */
    public String getTestUlr() {
        return SdkConfig.TestUrl;
    }

    /**
     * Returns "" in external mode, which is the default and is set by sdkAuth. After a successful
     * login it returns the stored access token.
     */
    public String getToken() {
        if (isExternal) {
            return "";
        } else {
            return SdkConfig.authToken;
        }
    }

    public void getTtsData(String content, String language, LangVoice langVoice, TTSCallBack ttsCallBack) {
        // MAN maps to 1, and any other value, including null, maps to 0.
        int sex = langVoice == LangVoice.MAN ? 1 : 0;
        TtsReq req = new TtsReq(content, language, sex);
        // The open-api path returns PCM, as the route name shows. The app path is the login-mode
        // route.
        if (isExternal) {
            requestUrl = getCurrentUrl() + "/open-api/s/v1/synthesis-pcm";
        } else {
            requestUrl = getCurrentUrl() + "/app-api/speech/b-synthesis";
        }
        startTime = System.currentTimeMillis();
        HttpUtils.doPostJson(requestUrl, new Gson().toJson(req), new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                if (ttsCallBack != null) {
                    ttsCallBack.onFailed(400, e.getMessage());
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                long cost = System.currentTimeMillis() - startTime;
                LogUtils.w(TAG, "耗时：" + cost);
                // A non-2xx status is reported with the HTTP reason phrase, and the body is not
                // read. The response is closed on every path.
                if (!response.isSuccessful()) {
                    response.close();
                    // On a non-2xx status the body is not read, and the callback gets code 400
                    // with the HTTP reason phrase.
                    ttsCallBack.onFailed(400, response.message());
                    return;
                }
                try {
                    //获取网络返回的数据流
                    InputStream inputStream = response.body().byteStream();
                    //读取字节流到内存
                    byte[] bytes = new byte[2048];
                    int len;
                    ByteArrayOutputStream fos = new ByteArrayOutputStream();
                    // Copies the stream in chunks of up to 2048 bytes. For example, a 5000-byte
                    // body arrives as 2048 + 2048 + 904, and read returns -1 at the end.
                    while ((len = inputStream.read(bytes)) != -1) {
                        fos.write(bytes, 0, len);
                    }
                    // The whole audio body is buffered in memory and delivered in one array.
                    ttsCallBack.onSuccess(fos.toByteArray());
                } catch (Exception e) {
                    e.printStackTrace();
                    ttsCallBack.onFailed(400, e.getMessage());
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Uploads the file at path through HttpUtils.postFile. Code 0 delivers the parsed
     * ImageOcrResp, and anything else gives code 400 with the server message.
     */
    public void imageOcr(String path, OcrCallBack ocrCallBack) {
        if (isExternal) {
            requestUrl = getCurrentUrl() + "/open-api/s/v1/image-analysis";
        } else {
            requestUrl = getCurrentUrl() + "/app-api/speech/image-analysis";
        }
        HttpUtils.postFile(requestUrl, path, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                if (ocrCallBack != null) {
                    ocrCallBack.onFailed(400, e.getMessage());
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String reString = response.body().string();
                LogUtils.i(TAG, reString);
                try {
                    Gson gson = new Gson();
                    ResponseBean<ImageOcrResp> responseBean = gson.fromJson(reString, new TypeToken<ResponseBean<ImageOcrResp>>() {
                    }.getType());
                    if (responseBean.getCode() == 0) {
                        if (ocrCallBack != null) {
                            ocrCallBack.onSuccess(responseBean.getData());
                        }
                    } else {
                        if (ocrCallBack != null) {
                            ocrCallBack.onFailed(400, responseBean.getMsg());
                        }
                    }
                } catch (Exception e) {
                    // A parse failure, such as a body that is not JSON, is reported as code 400
                    // with the exception message.
                    e.printStackTrace();
                    if (ocrCallBack != null) {
                        ocrCallBack.onFailed(400, e.getMessage());
                    }
                }
            }
        });
    }

    public void init(Context context) {
        // The adapter and the application context are stored, so the singleton does not keep the
        // caller's Activity alive.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.context = context.getApplicationContext();
        BleManager.getInstance().init(this.context);
        audioRecorder = new AudioRecorder(listener);
        // Turns off logging for LogUtils, so the log calls in this class print nothing after init.
        LogUtils.getConfig().setLogSwitch(false);
    }


    public void login(String logInfo, String sdkKey, String sdkSecret) {
        // AuthChecker decides whether these credentials may use login. If they may not, code 400
        // tells the caller to use sdkAuth instead, and no request is sent.
        boolean checkPass =AuthChecker.isInternal(logInfo,sdkKey, sdkSecret);
        if(!checkPass){
            if(sdkCallBack != null){
                sdkCallBack.onSdkError(400,"请调用下面sdkAuth...",0);
            }
            return;
        }

        LoginInfoReq loginInfoReq = new LoginInfoReq(logInfo);
        // A login already in flight is rejected with code 400, and the new request is not sent.
        if (isLogining) {
            if (sdkCallBack != null) {
                sdkCallBack.onSdkError(400, "正在认证...", 0);
            }
            return;
        }

        LogUtils.i("login",logInfo);

        // Set before the request is queued, so a second call arriving before the response is
        // rejected.
        isLogining = true;
        HttpUtils.doPostJson(getCurrentUrl() + "/app-api/member/auth/device-login", new Gson().toJson(loginInfoReq), new Callback() {

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                // On a network error the flag is cleared and failure is reported. When sdkCallBack
                // is set, the device is also disconnected, which clears the token.
                isLogining = false;
                if (sdkCallBack != null) {
                    sdkCallBack.onAuthResult(false, e.getMessage());
                    disConnectDevice();
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String reString = response.body().string();
                LogUtils.i(TAG, reString);
                try {
                    Gson gson = new Gson();
                    ResponseBean<LoginInfoResp> responseBean = gson.fromJson(reString, new TypeToken<ResponseBean<LoginInfoResp>>() {
                    }.getType());
                    if (responseBean.getCode() == 0) {
                        // On success the tokens are stored process-wide and isExternal switches to
                        // false, so later speech requests use the /app-api/speech paths.
                        SdkConfig.authStatus = true;
                        SdkConfig.authToken = responseBean.getData().getAccessToken();
                        SdkConfig.refreshToken = responseBean.getData().getRefreshToken();
                        SdkConfig.expiresTime = responseBean.getData().getExpiresTime();
                        isExternal = false;
                        if (sdkCallBack != null) {
                            sdkCallBack.onAuthResult(true, String.valueOf(responseBean.getData().getUserId()));
                        }
                        LogUtils.i(TAG, "token received");
                    } else {
                        // A rejected login changes no stored auth state. Only sdkCallBack hears
                        // about it.
                        LogUtils.i(TAG, "msg=" + responseBean.getMsg());
                        if (sdkCallBack != null) {
                            sdkCallBack.onSdkError(400, responseBean.getMsg(), responseBean.getCode());
                        }

                    }
                    // Cleared on both the success and the server-error paths, so a later login can
                    // run.
                    isLogining = false;
                } catch (Exception e) {
                    isLogining = false;
                    e.printStackTrace();
                    sdkCallBack.onAuthResult(false, e.getMessage());

                }
            }
        });
    }

    /**
     * Playback streams from a GET URL. content and language are URL-encoded into the query, and the
     * token goes in the URL.
     */
    public void playWithMediaPlay(String content, String language, LangVoice langVoice) {
        int sex = langVoice == LangVoice.MAN ? 1 : 0;
        if (isExternal) {
            requestUrl = getCurrentUrl() + "/open-api/s/v1/synthesis-mp3";
        } else {
            requestUrl = getCurrentUrl() + "/app-api/speech/p-synthesis";
        }

        // Builds a GET URL. For example, content "good morning" becomes content=good%20morning,
        // and a WOMAN voice adds sex=0 before the token.
        String path = requestUrl + "?content=" + Uri.encode(content) + "&language=" + Uri.encode(language) + "&sex=" + sex + "&token=" + SdkConfig.authToken;
        LogUtils.e("test",requestUrl);
        // Playback and streaming are left to MediaPlayerHelper, and no callback is taken here.
        MediaPlayerHelper.getInstance().play(path);
    }

    public void queryElectricityLevel() {
        BleManager.getInstance().queryElectricityLevel();
    }

    /**
     * 登录已存在,调用该接口刷新Token
     */
    public void refreshLogin() {
        // Needs a refresh token from an earlier successful login or sdkAuth. A null or empty token
        // ends the call with code 400.
        if (TextUtils.isEmpty(SdkConfig.refreshToken)) {
            if (sdkCallBack != null) {
                sdkCallBack.onSdkError(400, "refreshToken=null", 0);
            }
            return;
        }

        // The refresh token is sent as a form map, not as JSON.
        Map<String, String> map = new HashMap<>();
        map.put("refreshToken", SdkConfig.refreshToken);
        HttpUtils.doPost(getCurrentUrl() + "/app-api/member/auth/refresh-token", map, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                if (sdkCallBack != null) {
                    sdkCallBack.onSdkError(400, e.getMessage(), 0);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String reString = response.body().string();
                LogUtils.i(TAG, reString);
                try {
                    Gson gson = new Gson();
                    ResponseBean<LoginInfoResp> responseBean = gson.fromJson(reString, new TypeToken<ResponseBean<LoginInfoResp>>() {
                    }.getType());
                    // The token fields are updated before onAuthResult, so a listener that reads
                    // getAuthStatus or getToken inside it sees the new values.
                    if (responseBean.getCode() == 0) {
                        SdkConfig.authStatus = true;
                        SdkConfig.authToken = responseBean.getData().getAccessToken();
                        SdkConfig.refreshToken = responseBean.getData().getRefreshToken();
                        SdkConfig.expiresTime = responseBean.getData().getExpiresTime();
                        if (sdkCallBack != null) {
                            sdkCallBack.onAuthResult(true, String.valueOf(responseBean.getData().getUserId()));
                        }
                        LogUtils.i(TAG, "token received");

                    } else {
                        if (sdkCallBack != null) {
                            sdkCallBack.onSdkError(400, responseBean.getMsg(), responseBean.getCode());
                        }
                        // A rejected refresh marks the SDK unauthenticated but keeps the old token
                        // values and leaves isExternal unchanged.
                        SdkConfig.authStatus = false;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (sdkCallBack != null) {
                        sdkCallBack.onSdkError(400, e.getMessage(), 0);
                    }
                }
            }
        });
    }

    /**
     * 释放资源
     */
    public void release() {
        // Tears down the device layer, the recorder, the callback, the ASR session, playback, the
        // pending timeouts, the dictionary cache and the socket. Because audioRecorder becomes
        // null, init must run again before the next startAsr call.
        BleManager.getInstance().unInit();

        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
        if (sdkCallBack != null) {
            sdkCallBack = null;
        }
        if (recordByteThread != null) {
            recordByteThread.stopRecord();
            recordByteThread.release();
            recordByteThread = null;
        }
        MediaPlayerHelper.getInstance().release();
        // Both timeouts are removed, so neither can fire a stop method after teardown.
        handler.removeCallbacks(runnable);
        handler.removeCallbacks(runnableSingle);
        dictResp = null;
        SocketManager.getInstance().closeConnection();
        SocketManager.getInstance().release();
    }


    /**
     * 释放麦克相关
     */
    public void releaseAsr() {
        // Ends and drops the ASR session only. The microphone recorder is not stopped here. The
        // stop methods do that.
        if (recordByteThread != null) {
            recordByteThread.stopRecord();
            recordByteThread.release();
            recordByteThread = null;
        }
    }

    /**
     * 释放SOCKET
     */
    public void releaseSocket() {
        // Frees SocketManager without calling closeConnection first, unlike release.
        SocketManager.getInstance().release();
    }

    /**
     * 删除设备状态监听
     *
     * @param operationListener
     */
    public void removeOperationListener(OperationListener operationListener) {
        BleManager.getInstance().removeOperationListener(operationListener);
    }

    /**
     * Authenticates external mode with device and user ids. HttpUtils receives the key and secret,
     * the current time in milliseconds and a 10-character random string. isAuthing is a separate
     * guard from isLogining.
     */
    public void sdkAuth(String did, String uid, String sdkKey, String sdkSecret) {
        SdkAuthReq sdkAuthReq = new SdkAuthReq(did, uid);
        if (isAuthing) {
            if (sdkCallBack != null) {
                sdkCallBack.onSdkError(400, "正在认证...", 0);
            }
            return;
        }
        LogUtils.i("SdkAuth", did);
        isAuthing = true;

        HttpUtils.doPostJson(getCurrentUrl() + "/open-api/a/v1/auth-token", new Gson().toJson(sdkAuthReq),
                sdkKey, sdkSecret, String.valueOf(System.currentTimeMillis()), HttpUtils.getRandomString(10),
                did, uid, new Callback() {

                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        e.printStackTrace();
                        // As in login, a network error clears the guard and reports failure, and
                        // the device is disconnected only when sdkCallBack is set.
                        isAuthing = false;
                        if (sdkCallBack != null) {
                            sdkCallBack.onAuthResult(false, e.getMessage());
                            disConnectDevice();
                        }
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        String reString = response.body().string();
                        LogUtils.e(TAG, reString);
                        try {
                            Gson gson = new Gson();
                            ResponseBean<LoginInfoResp> responseBean = gson.fromJson(reString, new TypeToken<ResponseBean<LoginInfoResp>>() {
                            }.getType());
                            if (responseBean.getCode() == 0) {
                                // Success forces external mode, so speech requests use the
                                // /open-api/s/v1 paths even after an earlier login.
                                isExternal = true;
                                SdkConfig.authStatus = true;
                                SdkConfig.authToken = responseBean.getData().getAccessToken();
                                SdkConfig.refreshToken = responseBean.getData().getRefreshToken();
                                SdkConfig.expiresTime = responseBean.getData().getExpiresTime();
                                if (sdkCallBack != null) {
                                    sdkCallBack.onAuthResult(true, String.valueOf(responseBean.getData().getUserId()));
                                }
                                LogUtils.i(TAG, "token received");
                            } else {
                                LogUtils.i(TAG, "msg=" + responseBean.getMsg());
                                if (sdkCallBack != null) {
                                    sdkCallBack.onSdkError(400, responseBean.getMsg(), responseBean.getCode());
                                }

                            }
                            // Cleared after either outcome, so another sdkAuth can run.
                            isAuthing = false;
                        } catch (Exception e) {
                            isAuthing = false;
                            e.printStackTrace();
                            sdkCallBack.onAuthResult(false, e.getMessage());

                        }
                    }
                });
    }

    /**
     * 发送数据
     *
     * @param bytes
     */
    public void sendAsrSingleData(byte[] bytes) {
        // Feeds audio that did not come from the microphone, for example from the device with
        // startAsrSingle2. Bytes are dropped when no session exists.
        if (recordByteThread != null) {
            recordByteThread.writeByte(bytes);
        }
    }

    public void sendResult() {
        BleManager.getInstance().sendResult();
    }


    /**
     * 发送byte字符串
     *
     * @param bytes
     */
    public void sendSocketData(byte[] bytes) {
        SocketManager.getInstance().sendData(bytes);
    }

    public void setSdkCallBack(SdkCallBack sdkCallBack) {
        this.sdkCallBack = sdkCallBack;
    }

    public void setSleepTime(int time) {
        BleManager.getInstance().setSleepTime(time);
    }

    public void setUrlType(UrlType urlType) {
        this.urlType = urlType;
    }

    public void setUrlTypeAndUrls(UrlType urlType, String prod, String test) {
        this.urlType = urlType;
        SdkConfig.BaseUrl = prod;
        SdkConfig.TestUrl = test;
    }


    /**
     * Volatile, because the OkHttp callback threads clear it while callers' threads read it.
     */
    private volatile boolean isAuthing = false;

    public void startAsrAuto(String from, String to, ASRCallback asrCallback) {
        // Any earlier auto session is stopped first, and any playback is stopped so it does not
        // overlap the recording.
        stopAsrAuto();
        MediaPlayerHelper.getInstance().stop();
        if (context.checkSelfPermission(permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            if (isExternal) {
                requestUrl = getCurrentUrl() + "/open-api/s/v1/auto-recognize";
            } else {
                requestUrl = getCurrentUrl() + "/app-api/speech/auto-recognize";
            }
            // Auto mode passes both languages. The single modes pass "" for to.
            recordByteThread = new AsrRecordThread(requestUrl, from, to, asrCallback);
            ThreadPoolUtil.getNormalThreadPoolProxy().execute(recordByteThread);
            // The session is submitted before the recorder starts, so the first microphone chunks
            // already have a session to receive them.
            audioRecorder.startRecord();
            // If stopAsrAuto is not called within asrTimeOut (60 s by default), the handler calls
            // it on the main thread.
            handler.postDelayed(runnable, asrTimeOut);
        } else {
            // When the microphone permission is missing, nothing starts and the callback gets code
            // 300.
            asrCallback.onFailed(300, "请检查录音 mic权限");
        }
    }

    /**
     * Like startAsrAuto, any running single session is stopped before recordByteThread is
     * replaced.
     */
    public void startAsrSingle(String from, ASRCallback asrCallback) {
        stopAsrSingle();
        MediaPlayerHelper.getInstance().stop();
        if (context.checkSelfPermission(permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {

            if (isExternal) {
                requestUrl = getCurrentUrl() + "/open-api/s/v1/single-recognize";
            } else {
                requestUrl = getCurrentUrl() + "/app-api/speech/single-recognize";
            }

            recordByteThread = new AsrRecordThread(requestUrl, from, "", asrCallback);
            ThreadPoolUtil.getNormalThreadPoolProxy().execute(recordByteThread);
            audioRecorder.startRecord();
            handler.postDelayed(runnableSingle, asrTimeOut);
        } else {
            asrCallback.onFailed(300, "请检查录音 mic权限");
        }
    }

    /**
     * SPE 设备发送startAsr
     *
     * @param asrCallback
     */
    public void startAsrSingle2(String from, ASRCallback asrCallback) {
        // Starts a session with no microphone and no playback stop. The audio must arrive through
        // sendAsrSingleData. The timeout still applies.
        stopAsrSingle();
        if (context.checkSelfPermission(permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {

            if (isExternal) {
                requestUrl = getCurrentUrl() + "/open-api/s/v1/single-recognize";
            } else {
                requestUrl = getCurrentUrl() + "/app-api/speech/single-recognize";
            }

            recordByteThread = new AsrRecordThread(requestUrl, from, "", asrCallback);
            ThreadPoolUtil.getNormalThreadPoolProxy().execute(recordByteThread);
            handler.postDelayed(runnableSingle, asrTimeOut);
        } else {
            asrCallback.onFailed(300, "请检查录音 mic权限");
        }
    }

    /**
     * 触发开始鉴权
     */
    public void startAuthSpe() {
        BleManager.getInstance().startAuth();
    }

    /**
     * Stops the session's recording and the microphone and cancels the auto timeout.
     * recordByteThread stays assigned until releaseAsr or release. The null checks let this run
     * before init.
     */
    public void stopAsrAuto() {
        if (recordByteThread != null) {
            recordByteThread.stopRecord();
        }
        if (audioRecorder != null) {
            audioRecorder.finishRecord();
        }
        handler.removeCallbacks(runnable);
    }

    /**
     * The same as stopAsrAuto, except that it cancels the single-session timeout.
     */
    public void stopAsrSingle() {
        if (recordByteThread != null) {
            recordByteThread.stopRecord();
        }
        if (audioRecorder != null) {
            audioRecorder.finishRecord();
        }
        handler.removeCallbacks(runnableSingle);

    }


    /**
     * Posts the request serialized as JSON through doPost, where the other speech calls use
     * doPostJson. A successful data value is a map from String keys to lists of
     * ImageTransReq.Response.
     */
    public void transOcrText(ImageTransReq imageTransReq, OcrTransCallBack ocrTransCallBack) {
        if (isExternal) {
            requestUrl = getCurrentUrl() + "/open-api/s/v1/batch-translate";
        } else {
            requestUrl = getCurrentUrl() + "/app-api/speech/batch-translate";
        }

        HttpUtils.doPost(requestUrl, new Gson().toJson(imageTransReq), new Callback() {

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                if (ocrTransCallBack != null) {
                    ocrTransCallBack.onFailed(400, e.getMessage());
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String reString = response.body().string();
                LogUtils.i(TAG, reString);
                try {
                    Gson gson = new Gson();

                    // The full generic type is captured, so Gson builds a HashMap whose values are
                    // lists of typed objects, not plain maps.
                    ResponseBean<HashMap<String, ArrayList<ImageTransReq.Response>>> responseBean = gson.fromJson(reString, new TypeToken<ResponseBean<HashMap<String, ArrayList<ImageTransReq.Response>>>>() {
                    }.getType());
                    if (responseBean.getCode() == 0) {
                        if (ocrTransCallBack != null) {
                            ocrTransCallBack.onSuccess(responseBean.getData());
                        }
                    } else {
                        if (ocrTransCallBack != null) {
                            ocrTransCallBack.onFailed(400, responseBean.getMsg());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (ocrTransCallBack != null) {
                        ocrTransCallBack.onFailed(400, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends one text translation. Code 0 delivers the TransResp, and a server error or parse
     * failure gives code 400.
     */
    public void transText(String content, String from, String to, NMTCallBack nmtCallBack) {
        TransReq transReq = new TransReq(content, from, to);
        if (isExternal) {
            requestUrl = getCurrentUrl() + "/open-api/s/v1/translate";
        } else {
            requestUrl = getCurrentUrl() + "/app-api/speech/translate";
        }

        startTime = System.currentTimeMillis();
        HttpUtils.doPostJson(requestUrl, new Gson().toJson(transReq), new Callback() {

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                if (nmtCallBack != null) {
                    nmtCallBack.onFailed(400, e.getMessage());
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String reString = response.body().string();
                LogUtils.i(TAG, reString);

                // Measured after the body is read, so the logged time includes downloading the
                // body.
                long cost = System.currentTimeMillis() - startTime;
                LogUtils.w(TAG, "耗时：" + cost);
                try {
                    Gson gson = new Gson();
                    ResponseBean<TransResp> responseBean = gson.fromJson(reString, new TypeToken<ResponseBean<TransResp>>() {
                    }.getType());
                    if (responseBean.getCode() == 0) {
                        if (nmtCallBack != null) {
                            nmtCallBack.onSuccess(responseBean.getData());
                        }
                    } else {
                        if (nmtCallBack != null) {
                            nmtCallBack.onFailed(400, responseBean.getMsg());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (nmtCallBack != null) {
                        nmtCallBack.onFailed(400, e.getMessage());
                    }
                }
            }
        });

    }

    /**
     * 发送数据
     *
     * @param data
     */
    public void sendSocketData(String data) {
        // Text overload of sendSocketData. Both versions hand the data straight to SocketManager.
        SocketManager.getInstance().sendData(data);
    }


}
