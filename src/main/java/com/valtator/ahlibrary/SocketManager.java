/*
 * Keeps one WebSocket client and relays its traffic to a single MessageCallBack. On each open the
 * client sends a "start" envelope carrying the chosen type code. Incoming text frames are parsed
 * as JSON envelopes and routed by their command to onMessage, onStart or onError. closeFlag is
 * shared between callers, the client's callback thread and the reconnect pool, and it decides what
 * happens after a close. If the close was unintended, a delayed reconnect is scheduled; if
 * closeConnection caused it, the callback's onClose is reported.
 */
package com.valtator.ahlibrary;

import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.valtator.ahlibrary.entity.SocketType;
import com.valtator.ahlibrary.websocket.bean.MessageCallBack;
import com.valtator.ahlibrary.websocket.bean.SocketBase;
import com.valtator.ahlibrary.websocket.bean.SocketMsg;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;

class SocketManager {
    private static final String TAG = SocketManager.class.getSimpleName();

    /**
     * Static, so every instance shares this pool; it is used only for delayed reconnect tasks.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    private WsClient client = null;

    private String mUrl = null;
    private MessageCallBack messageCallBack = null;
    /**
     * Set by closeConnection and cleared by connectService; onClose and the reconnect task read it
     * to tell a deliberate close from a dropped one.
     */
    private boolean closeFlag = false;

    private Gson gson = new Gson();

    public SocketManager() {

    }

    public static SocketManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Parses twice: first the envelope with its content kept as a raw string, then, for the two
     * recognition commands, that content as a SocketMsg. A "success" reports onStart(true, the
     * current time) and a "failed" reports onStart(false, 0); commands not listed are ignored.
     */
    private void handleOnMessage(String string) {
        Type type = new TypeToken<SocketBase<String>>() {
        }.getType();
        SocketBase<String> socketBase = gson.fromJson(string, type);
        switch (socketBase.getCommand()) {
            case "recognized":
                SocketMsg recognized = gson.fromJson(socketBase.getContent(), SocketMsg.class);
                // Only this command marks the message as final; "recognizing" results keep
                // whatever end value the JSON carried. Messages with empty text are dropped in
                // both cases.
                recognized.setEnd(true);
                if (null != messageCallBack && !TextUtils.isEmpty(recognized.getText())) {
                    messageCallBack.onMessage(recognized);
                }
                break;
            case "recognizing":
                SocketMsg msg = gson.fromJson(socketBase.getContent(), SocketMsg.class);
                if (null != messageCallBack && !TextUtils.isEmpty(msg.getText())) {
                    messageCallBack.onMessage(msg);
                }
                break;
            case "success":
                if (null != messageCallBack) {
                    messageCallBack.onStart(true, System.currentTimeMillis());
                }
                break;
            case "failed":
                if (null != messageCallBack) {
                    messageCallBack.onStart(false, 0);
                }
                break;
            case "unknown":
                if (null != messageCallBack) {
                    messageCallBack.onError(socketBase.getContent());
                }
                break;
            default:
                break;
        }
    }

    public void closeConnection() {
        // Set before closing so the resulting onClose reports to the callback instead of
        // scheduling a reconnect.
        closeFlag = true;
        if (null != client) {
            try {
                client.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Nulling the client lets the next connectService build a fresh one.
            client = null;
        }
    }

    /**
     * The callback is replaced and closeFlag is cleared even when a client already exists. In that
     * case nothing else happens and the new url is ignored. connectBlocking holds the caller until
     * the handshake succeeds or fails.
     */
    public void connectService(String url, SocketType type, MessageCallBack callBack) {
        this.messageCallBack = callBack;
        closeFlag = false;
        try {
            if (null == client) {
                mUrl = url;
                LogUtils.i(TAG, url);
                client = new WsClient(URI.create(url)) {
                    @Override
                    public void onOpen(ServerHandshake handshakedata) {
                        super.onOpen(handshakedata);
                        // Sent on every open, including reopens after reconnectBlocking, so the
                        // server receives "start" again after each reconnect.
                        SocketBase<String> messageBase = new SocketBase<>();
                        messageBase.setCommand("start");
                        messageBase.setType(type.code);
                        LogUtils.e(TAG, new Gson().toJson(messageBase));
                        send(new Gson().toJson(messageBase));
                    }

                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        super.onClose(code, reason, remote);
                        LogUtils.i(TAG, mUrl);
                        // Reconnect unless the connection was closed on purpose
                        if (!closeFlag) {
                            reconnectionWebSocket();
                        } else {
                            if (null != messageCallBack) {
                                messageCallBack.onClose();
                            }
                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                        super.onError(ex);
                        ex.printStackTrace();
                        if (null != messageCallBack) {
                            messageCallBack.onError(ex.getMessage());
                        }

                    }

                    @Override
                    public void onMessage(String message) {
                        super.onMessage(message);
                        LogUtils.i(TAG, message);
                        handleOnMessage(message);
                    }

                    @Override
                    public void onMessage(ByteBuffer bytes) {
                        super.onMessage(bytes);
                        if (null != bytes) {
                            if (null != messageCallBack) {
                            }
                        }
                    }
                };
                client.addHeader("user-agent", "Android-App");
                // A client built just above starts as NOT_YET_CONNECTED, so connectBlocking is the
                // branch taken here.
                if (client.getReadyState().equals(ReadyState.NOT_YET_CONNECTED)) {
                    client.connectBlocking();
                } else if (client.getReadyState().equals(ReadyState.CLOSING) || client.getReadyState().equals(ReadyState.CLOSED)) {
                    client.reconnectBlocking();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt status that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
    }

    public boolean isCloseWebSocket() {
        return client == null || client.isClosed();
    }

    /**
     * While a handshake is in progress, this and isCloseWebSocket can both return false.
     */
    public boolean isOpenWebSocket() {
        return client != null && client.isOpen();
    }

    public void reconnectionWebSocket() {
        // Runs on the pool rather than the client's own thread, where the library refuses a
        // blocking reconnect. Each unintended close schedules one attempt after 3 s, and this
        // continues until closeConnection sets closeFlag.
        // The client is taken before the delay; a close or a new connection in the meantime
        // cancels the attempt.
        WsClient old = client;
        executorService.submit(() -> {
            // Skips the attempt if the captured client is already open again by the time the task
            // runs.
            if (null != old && !old.isOpen()) {
                try {
                    Thread.sleep(3000);
                    // Attempts queued by several closes run one at a time under this lock.
                    synchronized (SocketManager.class) {
                        if (!closeFlag && old == client) {
                            old.reconnectBlocking();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Leaves the client and closeFlag untouched; later events still arrive but reach no callback
     * because of the null checks.
     */
    public void release() {
        messageCallBack = null;
        mUrl = null;
    }

    /**
     * Data is dropped silently unless the socket is open; nothing is queued for later.
     */
    public void sendData(String msg) {
        if (isOpenWebSocket()) {
            client.send(msg);
        }
    }

    public void sendData(byte[] data) {
        if (isOpenWebSocket()) {
            client.send(data);
        }
    }

    /**
     * The JVM creates INSTANCE once, on the first getInstance call, when this holder class is
     * initialised.
     */
    public static class SingletonHolder {
        private final static SocketManager INSTANCE = new SocketManager();

        private SingletonHolder() {

        }
    }
}
