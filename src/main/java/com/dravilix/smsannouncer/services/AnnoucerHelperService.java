/*
 * Announces the sender of an incoming SMS aloud through text-to-speech, running as a started
 * service. A start command with the START flag builds a phrase from the contact name, or digit by
 * digit from the number for an unknown sender, stores it in textToSpeak and starts a polling
 * timer. The engine's init callback starts the timer as well, so the phrase is spoken by whichever
 * of the two finishes last. The timer task speaks once the engine is ready and then cancels
 * itself, and the completion callback shuts the engine down and stops the service. An END flag, a
 * failed init or an unsupported default language also stop the service.
 */
package com.dravilix.smsannouncer.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AnnoucerHelperService extends Service implements
		TextToSpeech.OnInitListener, 
		TextToSpeech.OnUtteranceCompletedListener{
	
	
	/**
	 * Boolean extra names read in onStartCommand; END is checked before START, so an intent
	 * carrying both stops speech and then queues a new announcement.
	 */
	public static final String INTENT_CALL_START = "com.dravilix.smsannouncer.services.START";
	public static final String INTENT_CALL_END = "com.dravilix.smsannouncer.services.END";
	
	/**
	 * Read only in onUtteranceCompleted; while false, each finished utterance leads to shutdown
	 * instead of another speak.
	 */
	private boolean repeat=false;
	private boolean mute;
	private TextToSpeech tts;
	private HashMap<String,String> hashAudio;
	/**
	 * Static, so one timer is shared by every instance of this service; startTimer replaces it and
	 * onDestroy cancels it.
	 */
	protected static Timer updateTimer;
	
	/**
	 * Set true only by onInit once the default language is accepted; until then the timer task
	 * speaks nothing.
	 */
	private boolean isTtsStarted;
	
	private boolean serviceShouldStop;
	
	/**
	 * The phrase waiting to be spoken or being spoken; it is reset to "" on END, on destroy and
	 * after the last utterance.
	 */
	private String textToSpeak="";
	
	   @Override
	    public void onCreate() {
	      	 // The engine starts asynchronously and reports back through onInit on this service.
	      	 if(tts==null)
				tts = new TextToSpeech(this, this);
	         Log.e("CallHelperService", "onCreate()");
	    }
	
	private final IBinder mBinder = new ServiceBinder();
    /**
     * Lets a bound client get the running service instance.
     */
    public class ServiceBinder extends Binder {
    	AnnoucerHelperService getService() { 
            return AnnoucerHelperService.this;
        }
    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    
        Log.e("CallHelperService", "Received start id " + startId + ": " + intent);
        Log.e("CallHelperService", "Service STarted");
        try{
		 // A null intent throws here and lands in the catch below, which stops the service.
		 if(intent.getBooleanExtra(INTENT_CALL_END, false)){
			 
			 textToSpeak="";
			 
			 Log.e("CallHelperService", "call ended");			 
			 tts.stop();
			 stopSelf();
		 }
		 
		 if(intent.getBooleanExtra(INTENT_CALL_START, false)){
			 
			String caller_name = intent.getStringExtra("contact_name");
			String caller_number = intent.getStringExtra("phonenumber");
			boolean unknown = intent.getBooleanExtra("unknowncall", false);
			
			Log.e("CallHelperService", "Caller : "+caller_name+" "+caller_number+" "+unknown);
			
			String spacedNumber = "";
			
			// Example: unknown number "123" gives "SMS from 1 2 3 ", with each digit separated by
			// a space.
			if(unknown && caller_number!=null){
				for(int i = 0 ;i<caller_number.length();i++){
					spacedNumber += caller_number.charAt(i)+" ";
				}
				this.textToSpeak="SMS from "+spacedNumber;
				
			}else{
				this.textToSpeak="SMS from "+caller_name;
			}
			Log.e("CallHelperService", this.textToSpeak);
			 startTimer();
		 }
	  
		}catch(Exception e){
		 e.printStackTrace();
		 this.stopSelf();
		 Toast.makeText(getBaseContext(), "OOPS! Something went wrong ", Toast.LENGTH_SHORT).show();
	    }
        // If the process is killed, the system does not recreate the service until another start
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
	@Override
	public void onDestroy() {
		Log.e("CallHelperService", "service destoyed()");
		
		if(tts!=null){
			serviceShouldStop=true;
			Log.e("CallHelperService","tts stopped");
			tts.stop();
			tts.shutdown();
		}
		if(updateTimer!=null)
			updateTimer.cancel();
		textToSpeak="";
		super.onDestroy();
	}
	

	
	/*implementation of timer task*/
	private class UpdateTask extends TimerTask {
		@Override
		public void run() {
			updateTime();
		}

		/**
		 * Runs on the Timer's background thread and reads flags that are written on the main
		 * thread.
		 */
		private void updateTime() {
			Log.e("service","updateTime : TTS started = "+isTtsStarted);
			/* check if the tts initialized*/
			if(isTtsStarted){
				/*speak the pending text once*/
				speakOut(textToSpeak);
				// Cancelling after the first speak stops the polling, so each timer announces the
				// phrase once.
				updateTimer.cancel();
			}
		}
	}
	
	private void startTimer() {
		/* start update timer*/
		Log.e("service","Timer started");
			if (updateTimer == null) {
				updateTimer = new Timer();
				// No delay and a 1000 ms period, so it polls every second until isTtsStarted is true
				// or the service is destroyed.
				updateTimer.schedule(new UpdateTask(), 0, 1000);
			} else {
				// A timer from an earlier start is cancelled first, so its polling does not speak
				// alongside the new one.
				updateTimer.cancel();
				updateTimer = new Timer();
				updateTimer.schedule(new UpdateTask(), 0, 1000);
			}
	}

	@Override
	public void onInit(int status) {
		
		if (status == TextToSpeech.SUCCESS) {
			
			// The result decides readiness: missing data or an unsupported language stops the
			// service without speaking.
			int result = tts.setLanguage(Locale.getDefault());
			
			 if (result == TextToSpeech.LANG_MISSING_DATA
	                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
	                // Language data is missing or the language is not supported.
	                Log.e("TTS", "This Language is not supported");
	                
	                mute = false;  
	                isTtsStarted = false;
	                
	                Toast.makeText(getBaseContext(), "TTS not working", Toast.LENGTH_SHORT).show();
	                stopSelf();
	                
	            }else{
	            	Log.e("TTS", "TTS Started Normally");
	            	mute = true;
	            	isTtsStarted = true;
	            	tts.setOnUtteranceCompletedListener(this);
	            	hashAudio = new HashMap<String, String>();
	    			// Routes speech through the music stream, which speakOut raises to its maximum
	    			// volume.
	    			hashAudio.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
	    			
	    			// A phrase queued before the engine was ready is spoken on this timer's first
	    			// tick, which has no delay.
	    			startTimer();
	    			
	            }
		}else{
		
			isTtsStarted = false;
			mute = false;
			
			Toast.makeText(getBaseContext(), "Initilization Failed!", Toast.LENGTH_SHORT).show();
			stopSelf();
				
		}
	}
	
	@SuppressWarnings("deprecation")
	private void speakOut(String textToSpeak) {
		
		Log.e("service", "Got text to speak "+textToSpeak);
		
		AudioManager am =
				(AudioManager)getSystemService(Context.AUDIO_SERVICE);

		// Set the volume of played media to maximum.
		int maxMusicVolume =  am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, maxMusicVolume, 0);
		
		// The text doubles as the utterance ID, which makes the engine call onUtteranceCompleted;
		// QUEUE_FLUSH drops anything still queued.
		hashAudio.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, textToSpeak);
		tts.setLanguage(Locale.getDefault());
		tts.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, hashAudio);
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		
		Log.e("tts", "******************");
		Log.e("tts", "Done talking utteranceId");
		
		// serviceShouldStop is set by onDestroy, so a destroyed service never speaks again from
		// this callback.
		if(!serviceShouldStop && repeat){
   			 // repeat speaking
   			speakOut(textToSpeak);
   		 }else{
   			Log.e("tts", "in onUtteranceCompleted serviceShouldStop = "+serviceShouldStop);
   			tts.stop();
			tts.shutdown();
			stopSelf();
			textToSpeak = "";
				
   		 }
		
	}


}
