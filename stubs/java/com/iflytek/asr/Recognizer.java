/*
 * Stand-in for iFlytek's speech recognizer SDK (not served by any registry here): the listener
 * through which AsrInstance, in this folder, reports recording and results.
 */
package com.iflytek.asr;

import java.util.List;

public class Recognizer
{
    public interface IRecognitionListener
    {
        public void onBeginningOfRecord();

        public void onBeginningOfSpeech();

        public void onBufferReceived(byte[] buffer);

        public void onEndOfRecord();

        public void onEndOfSpeech();

        public void onError(int errorId);

        public void onResults(List<RecognitionResult> results, long sessionId);
    }
}
