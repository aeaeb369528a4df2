/*
 * Drives a text-to-speech engine. InitLTTS writes a session file of engine settings, starts the
 * engine and speaks an initial string; LoadSpeaker picks a voice and language; Speak reads text
 * aloud; and UnInitLTTS closes the engine. The bIsReading flag links them: Speak sets it, the
 * completion listener clears it and then notifies CTopWnd, and UnInitLTTS waits for it to clear
 * before closing. mInited guards every public call, so calls made before InitLTTS or after
 * UnInitLTTS do nothing.
 */
package com.synoria;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import loquendo.tts.wrapper.LTTSWrapper;

public class CLTTS {
	private LTTSWrapper 	myTts;
	private	boolean				mInited = false;
	/**
	 * Volatile so that the polling loop in UnInitLTTS sees writes made on other threads.
	 */
	public	 volatile boolean	bIsReading;
	private	CTopWnd		mTopwnd;


	public	CLTTS()
	{
		;
	}
	/**
	 * Runs only once until UnInitLTTS is called. The session file must be written before the
	 * wrapper is pointed at it. The init listener sets UTF-8 text encoding when the engine reports
	 * it is ready.
	 */
	public	void		InitLTTS(CTopWnd topWnd, String path, String name, String inifileString)
	{
		if (mInited == false)
		{
			mTopwnd = topWnd;
			initResFiles(path, name);
			myTts = new LTTSWrapper();
			String path_session = Environment.getDataDirectory().toString() + "/data/" + name + "/default.session";
			myTts.setIniFile(path_session);
			myTts.init(ttsInitListener);
			myTts.speak(inifileString);
			myTts.setOnSpeechCompletedListener(speechCompletedListener);
			mInited = true;
		}
	}
	
	public	void		UnInitLTTS()
	{
		if (mInited == true)
		{
			// Blocks the caller, polling every 600 ms, until the completion listener clears
			// bIsReading.
			while( bIsReading  )
			{
				try{
					Thread.sleep(600);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}	
			
			myTts.close();
			myTts = null;
			mInited = false;	
		}		
	}
	
	/**
	 * Returns true only if speakname matches one of the engine's voices, ignoring case.
	 */
	public	boolean	   LoadSpeaker(String speakname, String postfix)
	{
		boolean result = false;
		if (mInited == true)
		{		
			String[] ttsVoices = myTts.queryVoices();
			boolean bSoundExists = false;
			if (ttsVoices != null)
			{
				for(int i = 0; i < ttsVoices.length; i++)
				{
					int ret = ttsVoices[i].compareToIgnoreCase(speakname);
					if (ret == 0)
					{
						bSoundExists = true;
						break;
					}		
				}
				
				if( bSoundExists )
				{
					bIsReading = false;
					String language	= speakname;
					// Keeps the part before the first underscore, so "katrin_x" becomes "katrin",
					// which maps to "de" with voice "Katrin". An underscore at index 0 is kept.
					if (language.indexOf("_") > 0){
						language		= language.substring(0,language.indexOf("_"));
					}
					String voice			= "";
					String Lang				= "";
					
					if (language.compareToIgnoreCase("Allison") == 0 || language.compareToIgnoreCase("Susan") == 0 || language.compareToIgnoreCase("Dave") == 0 || language.compareToIgnoreCase("Steven") == 0 )
					{					
						Lang		= "en-US";
					} 
					else if (language.compareToIgnoreCase("Kate") == 0 || language.compareToIgnoreCase("Simon") == 0)
					{					
						Lang		= "en-GB";
					} 
					else if (language.compareToIgnoreCase("Katrin") == 0 || language.compareToIgnoreCase("Stefan") == 0 )
					{					
	 					Lang		= "de";
					} 
					else if (language.compareToIgnoreCase("Carmen") == 0 || language.compareToIgnoreCase("Jorge") == 0 )
					{					
						Lang		= "es-ES";
					} 
					else if (language.compareToIgnoreCase("Giulia") == 0 || language.compareToIgnoreCase("Paola") == 0 || language.compareToIgnoreCase("Luca") == 0)
					{					
						Lang		= "it";
					} 
					else if (language.compareToIgnoreCase("Florence") == 0 || language.compareToIgnoreCase("Juliette") == 0 || language.compareToIgnoreCase("Bernard") == 0)
					{					
						Lang		= "fr";
					} 
					else if (language.compareToIgnoreCase("Charlotte") == 0 || language.compareToIgnoreCase("Olivier") == 0)
					{					
						Lang		= "fr-CA";
					} 
					else if (language.compareToIgnoreCase("Esperanza") == 0)
					{					
						Lang		= "es-ES";
					} 
					else if (language.compareToIgnoreCase("Linlin") == 0 || language.compareToIgnoreCase("Lisheng") == 0)
					{					
						Lang		= "zh";
					} 
					else if (language.compareToIgnoreCase("Saskia") == 0 || language.compareToIgnoreCase("Willem") == 0  )
					{					
						Lang		= "nl";
					} 
					else
					{					
						// Base names that are not recognised fall back to the US English Allison
						// voice.
						Lang		= "en-US";
						language	= "Allison";
					}
 					
					voice			= language.substring(0,1).toUpperCase() + language.substring(1);
					myTts.setVoice(voice);
					myTts.setLanguage(Lang);
					myTts.setVolume(100);
					result = true;
				}
			}
		}
		return result;
	}
	
	public	void		Speak(String strContent, int iIsVRText)
	{
		if (mInited == true)
		{	
			// Text is spoken only when iIsVRText is 0. The flag is set before speaking so that
			// UnInitLTTS waits for this utterance to finish.
			if (iIsVRText == 0)
		  	{
				bIsReading = true;
				myTts.speak(strContent);
		  	}
		}	
	}
	
	private LTTSWrapper.SpeechCompletedListener speechCompletedListener = new LTTSWrapper.SpeechCompletedListener()
	{
		@Override
		public void onSpeechCompleted()
		{
			bIsReading = false;
			try
			{
				Thread.sleep(300);
			}catch(Exception e){}
			// Runs after the flag is cleared and a 300 ms pause, telling CTopWnd that speech has
			// finished.
			CTopWnd.OnTTSFinish();	
		}
	};
	
	private LTTSWrapper.InitListener ttsInitListener = new LTTSWrapper.InitListener()
    {
        @Override
        public void onInit(int status)
        {
            myTts.setParam("TextEncoding", "utf-8");
        }
    };
	/**
	 * Writes the engine's session file under the app's data directory. path must end in a
	 * separator because "TTS" is appended directly: "/sdcard/app/" gives "/sdcard/app/TTS/data".
	 * An existing session file is deleted and recreated. I/O and security errors are only printed,
	 * so InitLTTS carries on.
	 */
	private void initResFiles(String path, String name)
 	{
		String dataPath = path + "TTS/data";
		String licPath = path + "TTS";
		String[] content = new String[6];
           
        // DataPath falls back to a fixed absolute folder when the TTS data folder under path is
        // missing.
        if((new File(dataPath)).exists()) {
        	content[0] = "\"DataPath\" = \"" + dataPath + "\"";
        } else {
        	content[0] = "\"DataPath\" = \"/LoquendoTTS/data\"";       	
        }
        String strpath = Environment.getDataDirectory().toString() + "/data/" + name;
        File sessionFile = new File( strpath + "/default.session");
        content[1] = "\"LibraryPath\" = \"" + strpath + "/lib\"";
        content[2] = "\"LicenseFile\" = \"" + licPath + "/LicenseCode.txt\"";
        content[3] = "\"LogFile\" = \"\"";
        content[4] = "\"TraceFile\" = \"\"";
        content[5] = "\"TextFormat\" = \"autodetect\"";
        
        File f0 = null;
        File f1 = null;
        
        f0 = new File(licPath);
        f1 = new File(sessionFile.getParent());
       
        try {
        	// mkdir creates only a single directory level, so the parent folders must already
        	// exist.
        	f0.mkdir();
        	f1.mkdir();
            
        	if (!sessionFile.createNewFile()) {
        		sessionFile.delete();
        		sessionFile.createNewFile();
        	}
        	PrintWriter pw = new PrintWriter(sessionFile);
        	for (int i=0; i<content.length; i++) {
				pw.println(content[i]);
			}
            pw.close();
        } catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException e) {		
			e.printStackTrace();
		}
	}
}
