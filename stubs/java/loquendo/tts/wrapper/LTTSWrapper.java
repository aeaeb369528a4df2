/*
 * Stand-in for the Loquendo TTS wrapper (not served by any registry here). It reads DataPath from
 * the session file, whose entries name the voices; it keeps voice, language, volume and
 * parameters, and "speaks" by calling the completion listener from a worker thread: no sound is
 * made here.
 */
package loquendo.tts.wrapper;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class LTTSWrapper
{
    public interface InitListener
    {
        public void onInit(int status);
    }

    public interface SpeechCompletedListener
    {
        public void onSpeechCompleted();
    }

    private String[] mVoices = new String[0];
    private String mVoice = null;
    private String mLanguage = null;
    private int mVolume = 0;
    private final Map<String, String> mParams = new HashMap<String, String>();
    private SpeechCompletedListener mCompletedListener = null;
    private boolean mOpen = false;

    /** Each entry of the session's DataPath is a voice, named up to its first dot. */
    public void setIniFile(String sessionFile)
    {
        TreeSet<String> voices = new TreeSet<String>();
        try
        {
            BufferedReader reader = new BufferedReader(new FileReader(sessionFile));
            String line;
            while ((line = reader.readLine()) != null)
            {
                String[] parts = line.split("\"");
                if (parts.length >= 4 && parts[1].equals("DataPath"))
                {
                    String[] names = new File(parts[3]).list();
                    for (int i = 0; names != null && i < names.length; i++)
                        voices.add(names[i].split("\\.")[0]);
                }
            }
            reader.close();
        }
        catch (IOException e)
        {
        }
        mVoices = voices.toArray(new String[0]);
    }

    public void init(InitListener listener)
    {
        mOpen = true;
        listener.onInit(mVoices.length > 0 ? 0 : -1);
    }

    public String[] queryVoices()
    {
        return mVoices.clone();
    }

    public void setVoice(String voice)
    {
        mVoice = voice;
        Log.i("LTTSWrapper", "voice " + voice);
    }

    public void setLanguage(String language)
    {
        mLanguage = language;
        Log.i("LTTSWrapper", "language " + language);
    }

    public void setVolume(int volume)
    {
        mVolume = volume;
    }

    public void setParam(String name, String value)
    {
        mParams.put(name, value);
    }

    public void setOnSpeechCompletedListener(SpeechCompletedListener listener)
    {
        mCompletedListener = listener;
    }

    public void speak(String text)
    {
        final SpeechCompletedListener listener = mCompletedListener;
        if (mOpen && listener != null)
        {
            new Thread()
            {
                public void run()
                {
                    listener.onSpeechCompleted();
                }
            }.start();
        }
    }

    public void close()
    {
        mOpen = false;
        mCompletedListener = null;
    }
}
