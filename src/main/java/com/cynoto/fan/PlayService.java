/*
 * Foreground service that loops one raw PCM sound resource through a static AudioTrack. An
 * optional volume oscillation can ramp the level down and back up in cycles. Each start intent
 * carries the sound, the oscillation settings and the gain. The track is rebuilt only when the
 * sound or an oscillation setting differs from the last one, and otherwise only the volume is
 * updated. While oscillation is on, a daemon ticker thread sends empty messages to a main-thread
 * Handler, which steps the volume. The shared isStopped flag ends that ticker.
 */
package com.cynoto.fan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class PlayService extends Service {
    AudioTrack audioTrack = null;
    /**
     * The resource id of the loaded sound. The initial -1, like the lastOsc* fields, makes the
     * first start command always load a track.
     */
    int currentSound = -1;
    String channelId = "PlaybackID";
    int lastOscEnabled=-1;
    int lastOscSpeed=-1;
    int lastOscDepth=-1;

    int oscEnabled;//1 or 0
    int oscSpeed;//in ms
    int oscDepth;
    /**
     * Percent applied to every volume the service sets. It defaults to 100 when the intent lacks
     * it.
     */
    int gain;
    int soundIndex;

    Handler handler;
    /**
     * Position within one oscillation cycle, reset to 0 at the end of each cycle and on every new
     * track.
     */
    int tickCount;
    float currentVolume;
    float outputVolume;//currentVolume*gain/100
    /**
     * Volatile because the ticker thread reads it while the main thread writes it. 0 means run and
     * 1 means stop.
     */
    volatile int isStopped;
    Thread oscillatorThread;
    void startOscillator() {
        // Interrupts any earlier ticker first, so only one thread ever posts ticks.
        if (oscillatorThread!=null) {
            Thread oldThread = oscillatorThread;
            oscillatorThread = null;
            oldThread.interrupt();
        }
        oscillatorThread = new Thread(new Runnable() {
            public void run() {
                // The loop ends when isStopped becomes nonzero, or when the ticker is interrupted
                // on being replaced, since the new one resets isStopped at once.
                while(isStopped==0)
                {
                    // The message is handled on the handler's thread, so all volume changes happen
                    // there and not on this ticker.
                    handler.sendEmptyMessage(0);
                    try {
                        TimeUnit.MILLISECONDS.sleep(oscSpeed);
                    } catch (InterruptedException e) {e.printStackTrace(); return;}
                }
            }
        });
        // A daemon thread doesn't keep the process alive.
        oscillatorThread.setDaemon(true);
        oscillatorThread.start();
    }

    int audioLength;
    /**
     * The song parameter is used directly as a raw resource id. The track's buffer size is the
     * byte count reported by available().
     */
    public AudioTrack loadSoundTrack(int songResID){
        InputStream inputStream = getResources().openRawResource(songResID);
        try
        {
            audioLength = inputStream.available();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        //create AudioTrack with size of the wav file
        final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,//samplerate
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                audioLength,
                AudioTrack.MODE_STATIC);

        byte[] bytes_pcm = new byte[audioLength];
        try {
            inputStream.read(bytes_pcm);
        }catch(IOException e){e.printStackTrace();}
        finally
        {
            try {
                inputStream.close();
            }catch(IOException e){e.printStackTrace();}
        }
        //the audio track is static, the entire bytes_pcm is send into its buffer
        track.write(bytes_pcm, 0, bytes_pcm.length);
        int header_size=22;//loop start in frames
        // Loop points are in frames. Mono 16-bit audio has 2 bytes per frame, so the end is
        // bytes/2, for example 88,244 bytes gives frame 44,122. Starting at frame 22 skips the
        // first 44 bytes on every repeat, and a count of -1 loops without end.
        track.setLoopPoints(header_size,bytes_pcm.length / 2,-1);
        track.setVolume(1.0f);
        if(track.getState() == AudioTrack.STATE_INITIALIZED){//only play if the track was initialized
            track.play();
        }
        // A fresh oscillation starts at full volume and tick 0.
        if(oscEnabled ==1) {
            isStopped=0;
            currentVolume=1;
            tickCount=0;
            startOscillator();
        }
        return track;
    }

    public void releaseTrack(AudioTrack track){
        if(track!= null){
            if(track.getState() ==AudioTrack.STATE_INITIALIZED){//checks to see if the audiotrack is loaded and stops it from playing
                track.stop();
            }
            track.release();
        }
        // Set even when oscillation is off, so any ticker that is still running ends at its next
        // check.
        isStopped=1;
        // oscEnabled already holds the new start command's value here, so an old ticker is
        // interrupted only when oscillation stays on.
        if(oscEnabled ==1) {
            if (oscillatorThread!=null) {
                Thread oldThread = oscillatorThread;
                oscillatorThread = null;
                oldThread.interrupt();
            }
        }

    }
    public void onCreate() {

        super.onCreate();

        // This Handler is built on the main thread, so ticks are processed there.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if(oscEnabled ==0)return;
                else if(audioTrack!=null)
                {
                    tickCount++;
                    // For oscDepth 10, the cycle runs like this: ticks 1–15 lower the volume by
                    // 0.01 each, ticks 16–24 hold it, and ticks 25–40 raise it, never past 1. Tick
                    // 40 resets the cycle. With oscSpeed 100 ms, one cycle lasts 4 seconds.
                    if(tickCount <=oscDepth+5){
                        if(currentVolume >0)
                            currentVolume-= 0.01;}
                    else{
                        if(tickCount >=oscDepth+15){
                            if(currentVolume<1)
                                currentVolume+= 0.01;}}
                    if(tickCount >=oscDepth*2+20){
                        tickCount=0;}

                    // Scales the oscillation by gain. A volume of 0.85 at gain 50 gives 0.425.
                    outputVolume = (currentVolume*gain)/100;
                    if(audioTrack!=null) {
                        audioTrack.setVolume(outputVolume);
                    }
                }
            }
        };
        int intentFlags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            // FLAG_IMMUTABLE is required for PendingIntents from Android 12 (S) on.
            intentFlags = PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), intentFlags);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_fan)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(getResources().getString(R.string.play_status))
                        .setContentIntent(pendingIntent);
        Notification notification = mBuilder.build();
        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8 (O). Below that, the channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel
                    (channelId, getResources().getString(R.string.bstop),
                            NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
        manager.notify(1,notification);

        //foreground service type on API 34+
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14 needs the media-playback service type in this call.
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(1, notification);
            }
        } catch (Exception ex) {
            // If the service can't enter the foreground, the notification posted above is removed.
            // The service itself keeps running.
            manager.cancel(1);
        }

    }
    public void onDestroy(){
        releaseTrack(audioTrack);
        stopForeground(true);
        super.onDestroy();
    }
    public int onStartCommand(Intent intent,int flag,int startId){
        Bundle extras = intent.getExtras();
        oscEnabled = extras.getInt("OSC");
        oscSpeed=extras.getInt("OSC_SPEED");
        oscDepth = extras.getInt("OSC_DEPTH");
        gain = extras.getInt("GAIN",100);
        soundIndex = extras.getInt("SOUND");
        // A change in gain alone never rebuilds the track. It is handled below or by the next
        // oscillator tick.
        if (currentSound != soundIndex||lastOscEnabled != oscEnabled||lastOscSpeed != oscSpeed||lastOscDepth != oscDepth) {
            if(currentSound != soundIndex) {
                currentSound= soundIndex;
            }
            if(lastOscEnabled!=oscEnabled)
            {
                lastOscEnabled=oscEnabled;
            }
            if(lastOscSpeed!=oscSpeed)
            {
                lastOscSpeed=oscSpeed;
            }
            if(lastOscDepth!=oscDepth)
            {
                lastOscDepth=oscDepth;
            }

            releaseTrack(audioTrack);
            audioTrack=loadSoundTrack(currentSound);
        }
        // Without oscillation, nothing else applies gain, so it is set here directly. For example,
        // a gain of 70 gives a volume of 0.7.
        if(oscEnabled==0)
        {
            outputVolume = gain/100.0f;
            audioTrack.setVolume(outputVolume);
        }
        // If the system kills the service, it is not recreated. Only a new start command resumes
        // playback.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started, not bound.
        return null;
    }
}
