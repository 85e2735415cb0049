/*
 * Recording lifecycle: start, pause and resume, then finish or abandon.
 */
package com.valtator.ahlibrary;

public interface IAudioRecorder {
    void abandonRecord();

    void finishRecord();

    boolean isRecording();

    void pauseRecord();

    void resumeRecord();

    void startRecord();
}
