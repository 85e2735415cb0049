/*
 * Tests the network features of SdkManager against stubs.gateway.SpeechGateway, a local server
 * started for each test and knowing one key and its secret. setUp points the SDK's release URLs
 * and SdkConfig.SocketUrl at the server and clears tokens left in the static SdkConfig. It also
 * installs an SdkCallBack that turns dict, auth and error results into tagged strings. The feature
 * callbacks built in each test add to the same queue. Most features need auth() first. tearDown
 * releases the shared SDK, stops the server and clears the microphone source.
 */
package com.valtator.ahlibrary;

import static com.valtator.ahlibrary.Waits.await;
import static com.valtator.ahlibrary.Waits.pause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.valtator.ahlibrary.callback.ASRCallback;
import com.valtator.ahlibrary.callback.NMTCallBack;
import com.valtator.ahlibrary.callback.OcrCallBack;
import com.valtator.ahlibrary.callback.OcrTransCallBack;
import com.valtator.ahlibrary.callback.SdkCallBack;
import com.valtator.ahlibrary.callback.TTSCallBack;
import com.valtator.ahlibrary.entity.DictResp;
import com.valtator.ahlibrary.entity.ImageOcrResp;
import com.valtator.ahlibrary.entity.ImageTransReq;
import com.valtator.ahlibrary.entity.LangVoice;
import com.valtator.ahlibrary.entity.SocketType;
import com.valtator.ahlibrary.entity.TransResp;
import com.valtator.ahlibrary.entity.UrlType;
import com.valtator.ahlibrary.websocket.bean.MessageCallBack;
import com.valtator.ahlibrary.websocket.bean.SocketMsg;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.gateway.SpeechGateway;

@RunWith(RobolectricTestRunner.class)
public class SdkManagerGatewayTest {
    private static final String KEY = "sub-key-1";
    private static final String SECRET = "sub-secret-1";
    private static final String MAC = "02:11:22:33:44:55";

    private final SdkManager sdk = SdkManager.getInstance();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private SpeechGateway gateway;
    private Application app;

    @Before
    public void setUp() throws Exception {
        gateway = new SpeechGateway(Map.of(KEY, SECRET));
        gateway.start();
        app = RuntimeEnvironment.getApplication();
        sdk.init(app);
        // Runs the main looper so that the binding started by init completes before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
        sdk.setUrlTypeAndUrls(UrlType.RELEASE, gateway.baseUrl(), "http://127.0.0.1:9");
        SdkConfig.SocketUrl = gateway.socketUrl();
        // SdkConfig fields are static and outlive a test, so tokens from an earlier test are
        // cleared here.
        SdkConfig.authToken = null;
        SdkConfig.refreshToken = null;
        sdk.setSdkCallBack(new SdkCallBack() {
            @Override
            public void onDictResult(int code, String msg, DictResp dictResp) {
                // The language codes are sorted through a TreeMap to keep the string stable.
                // Strings sort "36" before "9", which gives dict:0:[36, 9].
                events.add("dict:" + code + ":" + new java.util.TreeMap<>(dictResp.getLanguages()).keySet());
            }

            @Override
            public void onAuthResult(boolean success, String msg) {
                events.add("auth:" + success + ":" + msg);
            }

            @Override
            public void onSdkError(int code, String msg, int serverCode) {
                events.add("error:" + code + ":" + msg + ":" + serverCode);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        sdk.release();
        gateway.stop();
        ShadowAudioRecord.clearSource();
    }

    private void auth() throws InterruptedException {
        sdk.sdkAuth(MAC, "com.elberix.wecard", KEY, SECRET);
        // Matches only a successful result; the text after the last colon varies.
        await(events, "auth:true:");
    }

    private ASRCallback asrRecorder() {
        return new ASRCallback() {
            @Override
            public void onSuccess(String content, String detect) {
                events.add("asr:" + content + "|" + detect);
            }

            @Override
            public void onFailed(int code, String msg) {
                events.add("asrFailed:" + code);
            }
        };
    }

    @Test
    public void sdkAuthSignsWithKeyAndRefusesSecondCallAndWrongSecret() throws Exception {
        // Two calls back to back: one must be refused as already in progress, and the other must
        // succeed. They may finish in either order, so both events are taken and checked as a set.
        sdk.sdkAuth(MAC, "com.elberix.wecard", KEY, SECRET);
        sdk.sdkAuth(MAC, "com.elberix.wecard", KEY, SECRET);
        List<String> both = List.of(events.take(), events.take());
        assertTrue(both.toString(), both.contains("error:400:正在认证...:0"));
        // The success message is digits only.
        assertTrue(both.toString(), both.stream().anyMatch(e -> e.matches("auth:true:\\d+")));
        assertTrue(sdk.getAuthStatus());
        // getToken is expected to stay empty even after success, while SdkConfig.authToken holds
        // the token that the later tests compare and put into URLs.
        assertEquals("", sdk.getToken());

        pause(200); // the in-flight flag clears just after the callback
        sdk.sdkAuth(MAC, "com.elberix.wecard", KEY, "wrong-secret");
        // The wrong secret is rejected by the gateway. 1004 arrives as serverCode together with
        // the gateway's message, bad sign.
        assertEquals("error:400:bad sign:1004", await(events, "error:"));
    }

    @Test
    public void loginIsRefusedByAuthCheckerWithoutRequest() {
        // Without a prior sdkAuth, login is refused before any request is made. The error arrives
        // synchronously, so poll needs no wait, and the gateway records no request.
        sdk.login("{\"device\":\"x\"}", KEY, SECRET);
        assertEquals("error:400:请调用下面sdkAuth...:0", events.poll());
        assertTrue(gateway.requests.isEmpty());
    }

    @Test
    public void refreshLoginSwapsTokensAndNeedsRefreshToken() throws Exception {
        // setUp cleared the refresh token, so refreshLogin fails at once with a synchronous error.
        sdk.refreshLogin();
        assertEquals("error:400:refreshToken=null:0", events.poll());

        auth();
        String oldToken = SdkConfig.authToken;
        sdk.refreshLogin();
        await(events, "auth:true:");
        // Gives the SDK time to store the new token before it is compared with the old one.
        pause(200);
        assertNotEquals(oldToken, SdkConfig.authToken);
        assertTrue(sdk.getAuthStatus());
    }

    @Test
    public void getDictListsLanguages() throws Exception {
        sdk.getDict();
        assertEquals("dict:0:[36, 9]", await(events, "dict:"));
        assertEquals("English", sdk.getDictResp().getLanguages().get("9"));
    }

    @Test
    public void translateSynthesiseAndPlay() throws Exception {
        auth();
        // The gateway translates word by word: 你好 世界 2026 comes back as hello world 2026, the
        // digits are unchanged, and the detected source is 36.
        sdk.transText("你好 世界 2026", "36", "9", new NMTCallBack() {
            @Override
            public void onSuccess(TransResp r) {
                events.add("trans:" + r.getTranslation() + "|" + r.getOriginContent() + "|" + r.getDetect());
            }

            @Override
            public void onFailed(int code, String msg) {
                events.add("transFailed:" + code);
            }
        });
        assertEquals("trans:hello world 2026|你好 世界 2026|36", await(events, "trans"));

        sdk.getTtsData("你好", "36", LangVoice.MAN, new TTSCallBack() {
            @Override
            public void onSuccess(byte[] pcm) {
                events.add("tts:" + pcm.length);
            }

            @Override
            public void onFailed(int code, String msg) {
                events.add("ttsFailed:" + code);
            }
        });
        // Two characters give 6400 bytes, which is 3200 bytes per character, or 100 ms at the 32
        // bytes per millisecond used in Waits.
        assertEquals("tts:6400", await(events, "tts"));

        // Every media source reports a 1000 ms duration, and the create listener keeps the shadow
        // of the player the SDK creates.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player.set(shadow));
        sdk.playWithMediaPlay("hello", "9", LangVoice.WOMEN);
        shadowOf(Looper.getMainLooper()).idle();
        // Playback uses a URL built from the content, the language code, sex=0 for LangVoice.WOMEN
        // and the current authToken.
        String url = gateway.baseUrl() + "/open-api/s/v1/synthesis-mp3?content=hello&language=9&sex=0&token=" + SdkConfig.authToken;
        assertEquals(DataSource.toDataSource(url), player.get().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.get().getState());
        try (InputStream in = new URL(url).openStream()) {
            byte[] wav = in.readAllBytes();
            assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
            // A 44-byte header plus 3200 bytes per character; hello has 5 characters, so 44 +
            // 16000.
            assertEquals(44 + 5 * 3200, wav.length);
        }
        // The space, & and # must be URL-encoded in the content. Otherwise & would start a new
        // query parameter and # a fragment, and the text the gateway reads would be cut short. The
        // played URL is read back from the data source's private field.
        sdk.playWithMediaPlay("你好 & 谢谢#1", "36", LangVoice.WOMEN);
        shadowOf(Looper.getMainLooper()).idle();
        String played = ReflectionHelpers.getField(player.get().getDataSource(), "dataSource");
        try (InputStream in = new URL(played).openStream()) {
            assertEquals(44 + 9 * 3200, in.readAllBytes().length); // the gateway reads all 9 characters
        }
    }

    @Test
    public void ocrReadsImagesAndTranslatesTexts() throws Exception {
        auth();
        OcrCallBack ocr = new OcrCallBack() {
            @Override
            public void onSuccess(ImageOcrResp r) {
                events.add("ocr:" + r.getLines());
            }

            @Override
            public void onFailed(int code, String msg) {
                events.add("ocrFailed:" + code + ":" + msg);
            }
        };
        File png = File.createTempFile("page", ".png");
        // A blank 64x32 PNG. The gateway answers with a single line that names the image size.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", png);
        sdk.imageOcr(png.getPath(), ocr);
        assertEquals("ocr:[图片 64x32]", await(events, "ocr"));

        File text = File.createTempFile("page", ".txt");
        Files.writeString(text.toPath(), "not a picture");
        // A file that is not an image must come back through onFailed with code 400 and the
        // gateway's message.
        sdk.imageOcr(text.getPath(), ocr);
        assertEquals("ocrFailed:400:not an image", await(events, "ocr"));

        // Results are keyed by target language code, with one response per input text, kept in
        // input order.
        sdk.transOcrText(new ImageTransReq("36", "9", List.of("你好 世界", "谢谢")), new OcrTransCallBack() {
            @Override
            public void onSuccess(HashMap<String, ArrayList<ImageTransReq.Response>> r) {
                events.add("batch:" + r.get("9").get(0).getTranslation() + "," + r.get("9").get(1).getTranslation());
            }

            @Override
            public void onFailed(int code, String msg) {
                events.add("batchFailed:" + code);
            }
        });
        assertEquals("batch:hello world,thanks", await(events, "batch"));
    }

    @Test
    public void autoRecognitionOfMicrophoneAudio() throws Exception {
        auth();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Waits.feedMicrophone(); // 250 ms a read; the first three reads are skipped
        sdk.startAsrAuto("36", "9", asrRecorder());
        // About 1.5 s of audio at the microphone's real rate before stopping. The result gives the
        // duration heard and a non-zero volume, in the detected source language 36.
        Thread.sleep(1500);
        sdk.stopAsrAuto();
        String result = await(events, "asr");
        assertTrue(result, result.matches("asr:听到 \\d+ 毫秒 音量 [1-9]\\d*\\|36"));

        // Stopping right after starting, before any audio counts, must give onFailed with -30003.
        sdk.startAsrAuto("36", "9", asrRecorder());
        sdk.stopAsrAuto();
        assertEquals("asrFailed:-30003", await(events, "asr"));
    }

    @Test
    public void singleRecognitionFromMicrophoneAndFromDevice() throws Exception {
        auth();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Waits.feedMicrophone();
        // startAsrSingle takes one language code, and the result text comes back in that language,
        // 9.
        sdk.startAsrSingle("9", asrRecorder());
        Thread.sleep(1500);
        sdk.stopAsrSingle();
        String single = await(events, "asr");
        assertTrue(single, single.matches("asr:heard \\d+ ms volume [1-9]\\d*\\|9"));

        // startAsrSingle2 gets its audio only from sendAsrSingleData: here ten packets of 3200
        // bytes, each 100 ms of audio, sent 100 ms apart.
        sdk.startAsrSingle2("36", asrRecorder());
        for (int i = 0; i < 10; i++) {
            sdk.sendAsrSingleData(Waits.tone(3200));
            Thread.sleep(100);
        }
        sdk.stopAsrSingle();
        // the first three packets are skipped: 7 x 100 ms reach the gateway
        String fromDevice = await(events, "asr");
        assertTrue(fromDevice, fromDevice.matches("asr:听到 700 毫秒 音量 [1-9]\\d*\\|36"));
    }

    @Test
    public void recognitionNeedsMicrophonePermissionAndReleaseDropsSession() throws Exception {
        sdk.startAsrAuto("36", "9", asrRecorder());
        // Without the RECORD_AUDIO permission, startAsrAuto fails synchronously with 300.
        assertEquals("asrFailed:300", events.poll());

        auth();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        sdk.startAsrSingle2("36", asrRecorder());
        sdk.sendAsrSingleData(Waits.tone(3200));
        Thread.sleep(600);
        // releaseAsr drops the session while audio is still being sent. No result or failure may
        // arrive, even after another second.
        sdk.releaseAsr();
        pause(1000);
        assertNull(events.poll());
    }

    @Test
    public void socketRecognisesAndTranslatesStreamedAudio() throws Exception {
        auth();
        MessageCallBack recorder = new MessageCallBack() {
            @Override
            public void onStart(boolean success, long time) {
                events.add("start:" + success);
            }

            @Override
            public void onMessage(SocketMsg m) {
                events.add("msg:" + m.isEnd() + ":" + m.getText() + "|" + m.getTranslation());
            }

            @Override
            public void onClose() {
                events.add("close");
            }

            @Override
            public void onError(String msg) {
                events.add("error:" + msg);
            }
        };
        sdk.connectSocket("36", "9", SocketType.RECOGNIZE_TRANSLATE, recorder);
        assertEquals("start:true", await(events, "start"));
        // 64000 bytes is two seconds of audio at 32 bytes per millisecond. For each second the
        // gateway sends a non-final message and then a final one, both covering 1000 ms.
        sdk.sendSocketData(Waits.tone(64000));
        for (int second = 0; second < 2; second++) {
            assertTrue(await(events, "msg").matches("msg:false:听到 1000 毫秒 音量 \\d+\\|heard 1000 ms volume \\d+"));
            assertTrue(await(events, "msg").startsWith("msg:true:听到 1000 毫秒"));
        }
        sdk.closeSocket();
        assertEquals("close", await(events, "close"));

        // The gateway does not accept this token. The start must be reported as failed,
        // closeSocket must still deliver close, and no socket may be left open.
        SdkConfig.authToken = "not-a-token";
        sdk.connectSocket("36", "9", SocketType.RECOGNIZE, recorder);
        assertEquals("start:false", await(events, "start"));
        sdk.closeSocket();
        assertEquals("close", await(events, "close"));
        assertFalse(SocketManager.getInstance().isOpenWebSocket());
    }
}
