/*
 * Streams audio chunks from a bounded queue into a chunked HTTP POST and reports an average
 * amplitude for every chunk. Once sending ends, it reads the JSON reply and reports the recognised
 * text or an error code through ASRCallback. A producer calls writeByte while the thread runs, and
 * stopRecord ends the send loop. After that the thread flushes, reads the response and finishes on
 * its own. release only clears the callback, so a session that is still running finishes without
 * reporting anything.
 */
package com.valtator.ahlibrary;

import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.LogUtils;
import com.valtator.ahlibrary.callback.ASRCallback;
import com.valtator.ahlibrary.entity.AsrBean;
import com.valtator.ahlibrary.entity.ResponseBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class AsrRecordThread extends Thread {

    /**
     * Volatile because stopRecord is called from another thread and the send loop must see the
     * change.
     */
    private volatile boolean isRecording = true;

    private String url;
    private String from, to;

    //发送流大小
    private int seqSize = 4096;

    private BlockingQueue<byte[]> queue;

    private ASRCallback asrCallBack;

    /**
     * Stays null until a response has been parsed, so failure callbacks fired before that pass
     * null as the second argument.
     */
    private String taskId;

    /**
     * Moment sending ended; used only to log how long the server took to answer.
     */
    private long time;

    /**
     * Minimum milliseconds from the start of run to the end of sending; shorter sessions are
     * reported as -30003 and no response is read.
     */
    private final int LIMIT_TIME = 500;

    public AsrRecordThread(String url, String from, String to, ASRCallback callback) {
        // Capacity 10: writeByte returns false instead of blocking when the producer is ten chunks
        // ahead, and that chunk is lost.
        queue = new LinkedBlockingQueue<>(10);
        this.url = url;
        this.from = from;
        this.to = to;
        asrCallBack = callback;
    }
    /**
     * Decodes little-endian 16-bit samples, low byte first: bytes 0x34, 0x12 become 0x1234.
     * audioDatas must hold at least 2 * size bytes.
     */
    private short[] byteArray2ShortArray(byte[] audioDatas, int size) {
        short[] datas = new short[size];
        int i = 0;
        while (i<size) {
            int byteValue1 = audioDatas[i*2] & 0xff;
            int byteValue2 = audioDatas[i*2 + 1] & 0xff;
            datas[i] = (short) (byteValue2 << 8 | byteValue1);
            i++;
        }
        return datas;
    }



    /**
     * Returns the mean absolute sample value over bufferReadResult / 2 samples, so an odd trailing
     * byte is ignored. For example, samples 100 and -300 give 200. It returns 0 for a non-positive
     * length or an empty buffer.
     */
    private  double getDb(byte[] pcmBuffer, int bufferReadResult) {
        if(bufferReadResult > 0 && pcmBuffer.length != 0){
            int sumLeft = 0;

            int pcmSize = bufferReadResult / 2;
            short[] datas = byteArray2ShortArray(pcmBuffer, pcmSize);
            for (int i = 0; i < pcmSize; i++) {
                sumLeft += Math.abs(datas[i]);
            }
            return (double) sumLeft / pcmSize;
        }else {
            return 0;
        }
    }

    public void release() {
        asrCallBack = null;
    }

    @Override
    public void run() {
        super.run();
        HttpURLConnection connection = null;
        OutputStream out = null;
        long current = System.currentTimeMillis();
        try {
            URL httpUrl = new URL(url);
            LogUtils.i("ASRURL", httpUrl.toString());

            connection = (HttpURLConnection) httpUrl.openConnection();
            connection.setRequestMethod("POST");
            if (!TextUtils.isEmpty(SdkConfig.authToken)) {
                connection.setRequestProperty("Authorization", "Bearer " + SdkConfig.authToken);
            }
            connection.setRequestProperty("from", from);
            if (!TextUtils.isEmpty(to)) {
                connection.setRequestProperty("to", to);
            }
            connection.setRequestProperty("Content-Type", "audio/wav");
            connection.setReadTimeout(60 * 1000);
            // Chunked mode sends the body in seqSize pieces as it is written, so the total
            // recording length need not be known in advance.
            connection.setChunkedStreamingMode(seqSize);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Opening the output stream connects; any IOException up to here ends the thread with
            // code 30001 before any audio is consumed.
            out = connection.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            if (connection != null) {
                connection.disconnect();
            }
            if (asrCallBack != null) {
                asrCallBack.onFailed(30001, taskId);
            }
            return;
        }
        //跳过开头的三个数据包
        int skipNum = 0;
        while (isRecording) {
            // Non-blocking poll: with an empty queue the loop keeps spinning until data arrives or
            // stopRecord is called.
            byte[] data = queue.poll();
            if (data != null) {
                try {
                    double level = getDb(data, data.length);
                    if(asrCallBack != null){
                        asrCallBack.onLevel(level);
                    }
                    // The first three chunks still produce a level callback but are never written
                    // to the request body.
                    if (skipNum < 3) {
                        skipNum++;
                        continue;
                    }
                    out.write(data, 0, data.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        BufferedReader reader = null;
        String response = "";
        try {
            time = System.currentTimeMillis();
            LogUtils.i("NQRecord", "录音结束：" + (time - current));
            out.flush();
            out.close();

            // Measured from the start of run, so connection setup time counts toward the minimum.
            if (System.currentTimeMillis() - current < LIMIT_TIME) {
                connection.disconnect();
                if (asrCallBack != null) {
                    asrCallBack.onFailed(-30003, taskId);
                }
                return;
            }
            // Waits for the server's reply, up to the 60-second read timeout set above.
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                response += line;
            }

            LogUtils.w("NQRecord", "response: " + response);
            Log.w("NQRecord", "识别返回时间 = " + (System.currentTimeMillis() - time));
            Gson gson = new Gson();
            ResponseBean<AsrBean> responseBean = gson.fromJson(response, new TypeToken<ResponseBean<AsrBean>>() {
            }.getType());
            // Code 0 means success: taskId is taken from getDetect, and empty content is still
            // reported as failure -30003.
            if (responseBean.getCode() == 0) {
                String content = responseBean.getData().getContent();
                taskId = responseBean.getData().getDetect();
                reader.close();
                connection.disconnect();
                if (TextUtils.isEmpty(content)) {

                    if (asrCallBack != null) {
                        asrCallBack.onFailed(-30003, taskId);
                    }
                } else {
                    if (asrCallBack != null) {
                        asrCallBack.onSuccess(content, taskId);
                    }
                }
            } else {
                // On a non-zero code, the server message is passed as the second callback argument
                // where the task id normally goes.
                taskId = responseBean.getMsg();
                if (asrCallBack != null) {
                    asrCallBack.onFailed(responseBean.getCode(), taskId);
                }
                reader.close();
                connection.disconnect();
            }

        } catch (Exception e) {
            connection.disconnect();
            if (asrCallBack != null) {
                asrCallBack.onFailed(30002, taskId);
            }
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                connection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Only ends the send loop; flushing, reading the reply and the final callback still happen on
     * this thread afterwards.
     */
    public void stopRecord() {
        isRecording = false;
    }

    public boolean writeByte(byte[] data) {
        return queue.offer(data);
    }
}
