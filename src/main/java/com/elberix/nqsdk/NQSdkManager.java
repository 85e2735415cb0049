/*
 * Bridges a JavaScript-facing plugin layer to the SdkManager singleton. Callers init it with a
 * Context, authenticate, then drive a speech socket and a Bluetooth device, and each outcome comes
 * back as a small JSON object passed to a kept-alive callback. The socket path streams
 * AudioRecorder chunks to SdkManager only while isSocketSuccess is set by onStart. The Bluetooth
 * path picks a bonded device by name and address prefix, registers a broadcast receiver on the
 * init Activity and listens for SDK operation events; key 1 starts automatic recognition, whose
 * text is translated, copied to the clipboard and optionally spoken. All shared state lives in
 * this one instance: language ids, setConfig flags and the current Bluetooth callback.
 */
package com.elberix.nqsdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.valtator.ahlibrary.AudioRecorder;
import com.valtator.ahlibrary.SdkManager;
import com.valtator.ahlibrary.callback.ASRCallback;
import com.valtator.ahlibrary.callback.NMTCallBack;
import com.valtator.ahlibrary.callback.OperationListener;
import com.valtator.ahlibrary.callback.SdkCallBack;
import com.valtator.ahlibrary.callback.TTSCallBack;
import com.valtator.ahlibrary.entity.ConnectState;
import com.valtator.ahlibrary.entity.DictResp;
import com.valtator.ahlibrary.entity.ErrorType;
import com.valtator.ahlibrary.entity.LangVoice;
import com.valtator.ahlibrary.entity.SocketType;
import com.valtator.ahlibrary.entity.TransResp;
import com.valtator.ahlibrary.websocket.bean.MessageCallBack;
import com.valtator.ahlibrary.websocket.bean.SocketMsg;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Both device events, through setBluetoothListener, and microphone chunks, through its own
 * recorder, arrive in this one instance.
 */
public class NQSdkManager implements AudioRecorder.AudioRecorderListener, OperationListener {
    private static String TAG = "NQSdkManager";
    /**
     * Set only when init receives an Activity. connectBluetooth needs it to register the receiver,
     * and transText needs it to reach the clipboard on the UI thread. A later init with a plain
     * Context keeps the previous Activity.
     */
    private Activity mActivity;

    private NQSdkManager() {

    }

    /**
     * The JVM initializes the holder class once, on first access, under class-init locking, so
     * concurrent first calls share one instance.
     */
    public static NQSdkManager getInstance() {
        return SingletonInstance.INSTANCE;
    }

    private static class SingletonInstance {
        private static final NQSdkManager INSTANCE = new NQSdkManager();
    }

    /**
     * Both getters return null until setConfig has stored the notification strings.
     */
    public String getNotifyTitle() {
        return notifyTitle;
    }

    public String getNotifyText() {
        return notifyText;
    }

    private String notifyTitle;
    private String notifyText;

    /**
     * Only the first call initializes SdkManager. Later calls can still replace mActivity, so
     * calling init again with a new Activity retargets the receiver registration and clipboard
     * work without re-running the SDK init.
     */
    public void init(Context context) {
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
        if (!isInit) {
            isInit = true;
            SdkManager.getInstance().init(context);
        }
    }

    /**
     * One SdkCallBack sends both auth and error events to the same JS callback, told apart by
     * authState: 1 or 0 for the auth result, 2 for an SDK error. Dictionary results are only
     * logged. Any failure while building or sending the JSON is rethrown unchecked.
     */
    public void setSdkCallBack(final UniJSCallback callback) {
        SdkManager.getInstance().setSdkCallBack(new SdkCallBack() {
            @Override
            public void onDictResult(int code, String msg, DictResp dictResp) {
                Log.i(TAG, "onDictResult  i=" + code + " s =" + msg);
            }

            @Override
            public void onAuthResult(boolean success, String msg) {
                Log.i("TAG", "授权回调 onAuthResult b = " + success + " +s = " + msg);
                JSONObject jsonObject = new JSONObject();
                try {
                    // On this path authStateCode carries the SDK's message string, while the error
                    // path puts the int code under the same key.
                    jsonObject.put("authState", success ? 1 : 0);
                    jsonObject.put("authStateCode", msg);
                    callback.invokeAndKeepAlive(jsonObject);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onSdkError(int code, String msg, int serverCode) {
                Log.e(TAG, "onSdkError code = " + code + " msg = " + msg + " i = " + serverCode);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("authState", 2);
                    jsonObject.put("authStateMessage", msg);
                    jsonObject.put("authStateCode", code);
                    callback.invokeAndKeepAlive(jsonObject);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }


        });
    }

    /**
     * Credentials pass through unchanged. The result arrives only through the callback installed
     * by setSdkCallBack, so that should be set first for the JS side to see it.
     */
    public void sdkAuth(String appId, String appSecret, String userId, String userToken) {
        SdkManager.getInstance().sdkAuth(appId, appSecret, userId, userToken);
    }


    /**
     * isStartSocket makes the next connectSocket call act as a close. isSocketSuccess gates
     * onRecording: onStart sets it, and onClose, onError and closeSocket clear it.
     */
    private boolean isStartSocket = false;
    private boolean isSocketSuccess = false;

    /**
     * Default source and target language ids for the recognition call until setConfig replaces
     * them.
     */
    private String mFromId = "36";
    private String mToId = "9";

    /**
     * mBroadcast turns on spoken playback of translations, mShowOnlyTransl drops the original text
     * from the clipboard entry, and mLangVoice picks the TTS voice.
     */
    private boolean mBroadcast = false;
    private boolean mShowOnlyTransl = false;
    private LangVoice mLangVoice = LangVoice.WOMEN;


    /**
     * Acts as a toggle. When a socket was started, the call stops recording, closes the socket and
     * returns without using its arguments. Otherwise it connects and reports connState 1 or 0 on
     * start, 2 per message, 3 on close and 4 on error.
     */
    public void connectSocket(String url, String token, String type, UniJSCallback callback) {
        if (isStartSocket) {
            audioRecorder.finishRecord();
            SdkManager.getInstance().closeSocket();
            isStartSocket = false;
            return;
        }
        SocketType socketType = getSocketType(type);
        SdkManager.getInstance().connectSocket(url, token, socketType, new MessageCallBack() {
            @Override
            public void onStart(boolean success, long time) {
                // Set before recording starts, so the first chunk already sees the outcome of the
                // connect.
                isSocketSuccess = success;

                // Recording starts whatever the result is. When success is false the chunks are
                // discarded in onRecording.
                audioRecorder.startRecord();
                Log.i(TAG, "connectSocketonStart b=" + success + " l = " + time);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("connState", success ? 1 : 0);
                    callback.invokeAndKeepAlive(jsonObject);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }


            }

            @Override
            public void onMessage(SocketMsg socketMsg) {
                Log.i(TAG, "onMessage text=" + socketMsg.getText() + " Translation = " + socketMsg.getTranslation());
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("connState", 2);
                    jsonObject.put("text", socketMsg.getText());
                    jsonObject.put("translation", socketMsg.getTranslation());
                    // end and direction pass straight through from SocketMsg.
                    jsonObject.put("end", socketMsg.isEnd());
                    jsonObject.put("direction", socketMsg.getDirection());
                    callback.invokeAndKeepAlive(jsonObject);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onClose() {
                Log.i(TAG, "onClose");
                isSocketSuccess = false;
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("connState", 3);
                    callback.invokeAndKeepAlive(jsonObject);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onError(String msg) {
                Log.e(TAG, "onError");
                isSocketSuccess = false;
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("connState", 4);
                    jsonObject.put("errMsg", msg);
                    callback.invokeAndKeepAlive(jsonObject);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // The early return covers the true case, so this always leaves the flag true after a
        // connect request, before onStart has reported anything.
        isStartSocket = !isStartSocket;
    }

    /**
     * Enum.valueOf is case-sensitive. A name matching no SocketType constant throws
     * IllegalArgumentException, and null throws NullPointerException, both before anything
     * connects.
     */
    private SocketType getSocketType(String type) {
        return SocketType.valueOf(type);
    }


    /**
     * Unlike the toggle in connectSocket, this always closes and resets both flags, so a following
     * connectSocket call opens a new connection instead of closing.
     */
    public void closeSocket() {
        if (audioRecorder != null) {
            audioRecorder.finishRecord();
        }
        SdkManager.getInstance().closeSocket();
        isSocketSuccess = false;
        isStartSocket = false;

    }

    /**
     * Only the SDK side is released; isStartSocket, isSocketSuccess and the recorder keep their
     * state.
     */
    public void releaseSocket() {
        SdkManager.getInstance().releaseSocket();
    }


    /**
     * Constructed with this instance as its listener, so every captured chunk comes through
     * onRecording. Field initializers run in the constructor, so the recorder exists before any
     * method can use it.
     */
    private AudioRecorder audioRecorder = new AudioRecorder(this);

    @Override
    public void onRecording(byte[] bytes) {
        // Chunks captured before onStart reports success, or after a close or error, are dropped
        // rather than buffered.
        if (isSocketSuccess) {
            SdkManager.getInstance().sendSocketData(bytes);
        }
    }

    @Override
    public void onFinishRecord() {
    }

    public void startBleService(Context context) {
        Intent intent = new Intent(context, BleService.class);
        // From Android O onward a service started from the background must use
        // startForegroundService, and the service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

    }

    public void stopBleService(Context context) {
        Intent intent = new Intent(context, BleService.class);
        context.stopService(intent);
    }


    /**
     * Only the value 1 enables an int flag. broadcast 1 turns on playback, showOnlyTransl 1 copies
     * only the translation, and langVoice 1 selects MAN while any other value selects WOMEN.
     * Language ids are stored as given, with no check.
     */
    public void setConfig(String fromId, String toId, int broadcast, int showOnlyTransl, int langVoice, String notifyTitle, String notifyText) {
        mFromId = fromId;
        mToId = toId;
        mBroadcast = broadcast == 1;
        mShowOnlyTransl = showOnlyTransl == 1;
        mLangVoice = langVoice == 1 ? LangVoice.MAN : LangVoice.WOMEN;
        this.notifyTitle = notifyTitle;
        this.notifyText = notifyText;
    }

    /**
     * Turns Bluetooth system broadcasts into bleState messages on mBluetoothCallback: 1 when a
     * matching device's link comes up, 4 when the adapter turns off or a matching device drops,
     * and 2 or 4 from the adapter-wide connection state. Bond-state changes are in the filter but
     * match no branch, so they have no effect.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "BroadcastReceiver onReceive action = " + action);
            Log.i(TAG, "BroadcastReceiver onReceive action getConnectState = " + SdkManager.getInstance().getConnectState());

            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                BluetoothDevice device;
                // API 33 added the typed getParcelableExtra; older releases only have the untyped
                // form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
                } else {
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                }
                if (isDevice(intent)) {
                    Log.i(TAG, "broadcastReceiver onReceive 开始连接");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("bleState", 1);
                    mBluetoothCallback.invokeAndKeepAlive(jsonObject);
                    // Passes true where connectBluetooth passes false for the same call.
                    SdkManager.getInstance().connectDevice(device, true);
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // This broadcast names no device: it carries the adapter's new state.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    Log.i(TAG, "broadcastReceiver onReceive 蓝牙断开");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("bleState", 4);
                    mBluetoothCallback.invokeAndKeepAlive(jsonObject);

                    // bleState 4 is always sent when the adapter turns off. The SDK is told to
                    // disconnect when it reports CONNECTED.
                    if (SdkManager.getInstance().getConnectState() == ConnectState.CONNECTED) {
                        SdkManager.getInstance().disConnectDevice();
                    }
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                if (isDevice(intent)) {
                    Log.i(TAG, "broadcastReceiver onReceive 蓝牙断开");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("bleState", 4);
                    mBluetoothCallback.invokeAndKeepAlive(jsonObject);

                    String connectMac = SdkManager.getInstance().getConnectMac();
                    // Disconnects only when the dropped device is the one SdkManager holds and it
                    // still reports CONNECTED, so another matching device going away leaves the
                    // current link alone.
                    if (connectMac != null && connectMac.equals(getBluetoothDevice(intent).getAddress()) && SdkManager.getInstance().getConnectState() == ConnectState.CONNECTED) {
                        SdkManager.getInstance().disConnectDevice();
                    }
                }
            } else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                // The broadcast's extras are not read here; the state is queried from the adapter
                // through getAdapterConnectionState.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (null != bluetoothAdapter) {
                    int connectionState = getAdapterConnectionState(bluetoothAdapter);
                    // Only 2 and 0 are forwarded, as bleState 2 and 4. Other values, including -1
                    // when the reflective call fails, send nothing.
                    if (2 == connectionState) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("bleState", 2);
                        mBluetoothCallback.invokeAndKeepAlive(jsonObject);
                    } else if (0 == connectionState) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("bleState", 4);
                        mBluetoothCallback.invokeAndKeepAlive(jsonObject);
                    }
                }

            }

        }

    };

    /**
     * Starts as a no-op, so the receiver and listener callbacks can run before connectBluetooth
     * supplies a real callback. Each connectBluetooth call replaces it, and only the latest
     * caller's callback receives later Bluetooth events.
     */
    private UniJSCallback mBluetoothCallback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {

        }

        @Override
        public void invokeAndKeepAlive(Object data) {

        }
    };

    /**
     * Keeps repeated init calls from initializing SdkManager more than once.
     */
    private boolean isInit = false;
    /** The Activity that broadcastReceiver is registered with, if any. */
    private Activity mReceiverActivity;

    /**
     * Registers as operation listener, then scans bonded devices and tries only the first that
     * passes isUsableDevice. It replies bleState 1 when a connect was requested, and 0 when
     * nothing matched or there is no adapter. Whether the link actually forms is reported later
     * through onConnectStatus.
     */
    public void connectBluetooth(final UniJSCallback callback) {
        mBluetoothCallback = callback;
        setBluetoothListener();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            List<BluetoothDevice> list = new ArrayList<>();
            // getBondedDevices returns a Set, whose iteration order is unspecified, so when
            // several devices match, which one comes first is not fixed.
            for (BluetoothDevice device : bondedDevices) {
                if (isUsableDevice(device.getName(), device.getAddress())) {
                    list.add(device);
                }
            }

            if (!list.isEmpty()) {
                Log.i(TAG, "connectBluetooth 然后挨个尝试连接 这里实例取第一个 listCount = " + list.size());
                SdkManager.getInstance().connectDevice(list.get(0), false);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("bleState", 1);
                callback.invokeAndKeepAlive(jsonObject);
            } else {
                Log.i(TAG, "connectBluetooth 没有找到设备");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("bleState", 0);
                callback.invokeAndKeepAlive(jsonObject);
            }

        } else {
            Log.i(TAG, "connectBluetooth 设备没有蓝牙适配器或蓝牙适配器未启用");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bleState", 0);
            callback.invokeAndKeepAlive(jsonObject);
        }

        IntentFilter stateChangeFilter = new IntentFilter();
        stateChangeFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        stateChangeFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        stateChangeFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        stateChangeFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        stateChangeFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Needs init to have been called with an Activity, otherwise mActivity is null here. The
        // receiver is registered on every call, whether or not a device was found, and an earlier
        // registration is dropped first so each event arrives once.
        if (mReceiverActivity != null) {
            try {
                mReceiverActivity.unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e) {
                // already dropped when that Activity was destroyed
            }
        }
        mReceiverActivity = mActivity;
        mActivity.registerReceiver(broadcastReceiver, stateChangeFilter);

    }

    /**
     * Removing before adding lets connectBluetooth be called repeatedly without this listener
     * being added a second time.
     */
    private void setBluetoothListener() {
        SdkManager.getInstance().removeOperationListener(this);
        SdkManager.getInstance().addOperationListener(this);
    }

    @Override
    public void onConnectStatus(ConnectState connectState) {
        Log.i(TAG, "setBluetoothListener onConnectStatus connectState = " + connectState.name());
        if (ConnectState.CONNECTED.equals(connectState)) {
            Log.i(TAG, "setBluetoothListener onConnectStatus connectState = " + "连接成功");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bleState", 2);
            jsonObject.put("mac", SdkManager.getInstance().getConnectMac());
            mBluetoothCallback.invokeAndKeepAlive(jsonObject);
        } else if (ConnectState.DISCONNECTED.equals(connectState)) {
            Log.i(TAG, "setBluetoothListener onConnectStatus connectState = " + "连接断开");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bleState", 4);
            mBluetoothCallback.invokeAndKeepAlive(jsonObject);

        }
    }

    @Override
    public void onKeyEvent(int key) {
        OperationListener.super.onKeyEvent(key);
        Log.i(TAG, "onKeyEvent key i = " + key);
        if (key == 1) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bleState", 10);
            mBluetoothCallback.invokeAndKeepAlive(jsonObject);
            startAutoRecognize();
        } else if (key == 0) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bleState", 11);
            mBluetoothCallback.invokeAndKeepAlive(jsonObject);
            endAutoRecognize();
        }
    }

    @Override
    public void onReceiveException(ErrorType errorType, int code, String msg) {
        OperationListener.super.onReceiveException(errorType, code, msg);
        Log.i(TAG, "setBluetoothListener onReceiveException errorType = " + errorType.name() + " code = " + code + " s = " + msg);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("bleState", 0);
        jsonObject.put("code", code);
        jsonObject.put("msg", msg);
        mBluetoothCallback.invokeAndKeepAlive(jsonObject);

    }

    @Override
    public void onElectricityLevel(int level) {
        OperationListener.super.onElectricityLevel(level);
        Log.i(TAG, "onElectricityLevel 电量为" + level + "%");
    }

    @Override
    public void onAuth(boolean result) {
        OperationListener.super.onAuth(result);
        Log.i(TAG, "setBluetoothListener onAuth b = " + result);
    }

    @Override
    public void onSleepTimeResult(Boolean success) {
        OperationListener.super.onSleepTimeResult(success);
    }

    @Override
    public void onReadSleepTime(int time) {
        OperationListener.super.onReadSleepTime(time);
    }

    @Override
    public void onServiceInitSuccess() {
        OperationListener.super.onServiceInitSuccess();

    }

    /**
     * Each recognized phrase comes back with a detected language id, and translation runs toward
     * the other language of the pair. Example: with mFromId 36 and mToId 9, detect 9 translates to
     * 36, while detect 36 or any other id translates to 9.
     */
    public void startAutoRecognize() {
        Log.i(TAG, "startAutoRecognize");
        SdkManager.getInstance().startAsrAuto(mFromId, mToId, new ASRCallback() {
            @Override
            public void onSuccess(String content, String detect) {
                Log.i(TAG, "startAutoRecognize startAsrAuto onSuccess recongzer = " + content + " taskId = " + detect);
                //taskId对应的语言
                String toLang;
                if (detect.equals(mToId)) {
                    toLang = mFromId;
                } else {
                    toLang = mToId;
                }
                transText(content, detect, toLang);
            }

            @Override
            public void onFailed(int code, String msg) {
                Log.e(TAG, "startAutoRecognize startAsrAuto onFailed code = " + code + " msg = " + msg);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("bleState", 20);
                jsonObject.put("code", code);
                jsonObject.put("msg", msg);
                mBluetoothCallback.invokeAndKeepAlive(jsonObject);
            }
        });
    }

    /**
     * Only stops the SDK's automatic recognition. A phrase already delivered still goes through
     * translation.
     */
    public void endAutoRecognize() {
        Log.i(TAG, "endAutoRecognize");
        SdkManager.getInstance().stopAsrAuto();
    }

    /**
     * On success two independent steps run. The clipboard write is posted to the UI thread, but
     * only when mActivity exists. The playback request is made straight from the callback when
     * mBroadcast is set, so speech does not wait for the clipboard. Translation failures and
     * clipboard failures both surface as bleState 20.
     */
    private void transText(String text, String fromLang, String toLang) {
        SdkManager.getInstance().transText(text, fromLang, toLang, new NMTCallBack() {
            @Override
            public void onSuccess(TransResp transResp) {
                Log.i(TAG, "transText onSuccess Translation = " + transResp.getTranslation() + " OriginContent = " + transResp.getOriginContent());
                if (mActivity != null) {
                    mActivity.runOnUiThread(() -> {
                        try {
                            ClipboardManager clipboardManager = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                            // Example: translation "Hello" with original "Hola" becomes
                            // "Hello(Hola)", unless mShowOnlyTransl keeps just "Hello". The clip
                            // label is null.
                            ClipData clipData = ClipData.newPlainText(null, mShowOnlyTransl ? transResp.getTranslation() : (transResp.getTranslation() + "(" + transResp.getOriginContent() + ")"));
                            clipboardManager.setPrimaryClip(clipData);
                            // Called only after the clip is set, so a clipboard exception skips
                            // it.
                            SdkManager.getInstance().sendResult();
                        } catch (Exception e) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("bleState", 20);
                            jsonObject.put("msg", "翻译结果设置到剪贴板报错：" + e);
                            mBluetoothCallback.invokeAndKeepAlive(jsonObject);
                        }

                    });
                }

                if (mBroadcast) {
                    //播报
                    playContent(transResp.getTranslation(), transResp.getDetect());
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                Log.e(TAG, "transText onFailed code = " + code + " msg = " + msg);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("bleState", 20);
                jsonObject.put("code", code);
                jsonObject.put("msg", msg);
                mBluetoothCallback.invokeAndKeepAlive(jsonObject);
            }
        });
    }

    /**
     * playOver calls stop on this same player. Naming the field inside its own initializer
     * compiles and works because the callback sits in a nested class and runs only after the
     * assignment.
     */
    private AudioPlayerAli mAudioPlayerAli = new AudioPlayerAli(new AudioPlayerAli.AudioPlayerCallback() {
        @Override
        public void playStart() {

        }

        @Override
        public void playOver() {
            mAudioPlayerAli.stop();
        }
    });

    /**
     * voice is a language id taken from the translation response, and mLangVoice picks the male or
     * female voice. TTS failures are only logged; the JS side is not told.
     */
    private void playContent(String content, String voice) {
        SdkManager.getInstance().getTtsData(content, voice, mLangVoice, new TTSCallBack() {
            @Override
            public void onSuccess(byte[] bytes) {
                Log.i(TAG, "playContent getTtsData onSuccess bytes = " + bytes.length);
                mAudioPlayerAli.setAudioData(bytes);
                mAudioPlayerAli.play();
            }

            @Override
            public void onFailed(int code, String msg) {
                Log.e(TAG, "playContent getTtsData onFailed code = " + code + " msg = " + msg);
            }
        });
    }

    /**
     * False when the intent carries no device extra, so broadcasts without a device are ignored.
     */
    private boolean isDevice(Intent intent) {
        final BluetoothDevice device = getBluetoothDevice(intent);
        return device != null && isUsableDevice(device.getName(), device.getAddress());
    }

    private BluetoothDevice getBluetoothDevice(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
        }
        return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    }

    // 添加自定义逻辑来判断是不是设备
    private boolean isUsableDevice(final String name, final String address) {
        // A device qualifies when its name starts with one of the two prefixes and its address
        // starts with 02 or 03. For example, a name beginning "Ai-" with an address beginning 04
        // fails. The isEmpty test also rejects an empty name.
        return name != null && !TextUtils.isEmpty(name) && (name.startsWith("Ai-") || name.startsWith("Speak Freely")) && address != null && (address.startsWith("02") || address.startsWith("03"));
    }

    /**
     * Calls a method named getConnectionState on the adapter through reflection, making it
     * accessible first. Any exception from the lookup, the access change or the call is printed,
     * and -1 is returned.
     */
    private int getAdapterConnectionState(BluetoothAdapter adapter) {
        int connectState = -1;
        Method method;
        try {
            method = adapter.getClass().getDeclaredMethod("getConnectionState");
            method.setAccessible(true);   //打开权限
            connectState = (int) method.invoke(adapter);
            Log.i(TAG, "broadcastReceiver onReceive 蓝牙状态改变 CONNECTION_STATE_CHANGED state = " + connectState);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return connectState;
    }

}
