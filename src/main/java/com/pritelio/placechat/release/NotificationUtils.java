/*
 * Plays short notification sounds from a SoundPool and handles a few UI chores around connection
 * state and unread counters. getInstance creates one shared instance from the first context passed
 * in, reads the Sound_Notification setting and loads four sound resources; playSound later picks
 * one by string key. releaseNotifications frees the pool, drops the context and clears the
 * instance, so the next getInstance call builds a fresh one with a new context.
 */
package com.pritelio.placechat.release;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritelio.placechat.release.activities.PlacechatActivity;
import com.pritelio.placechat.release.adapters.SettingsAdapter;

public class NotificationUtils implements SoundPool.OnLoadCompleteListener {

    public static final String SOUND_PUSH = "push";
    public static final String SOUND_OUTGOING_MESS_IN_CHAT = "out_mess_in_chat";
    public static final String SOUND_INCOMING_MESS_IN_CHAT = "inc_mess_in_chat";
    public static final String SOUND_INCOMING_MESS_OUT_CHAT = "inc_mess_out_chat";
    public static final String SOUND_INCOMING_OFFER = "inc_offer";
    private static final String SOUND_SYSTEM_EVENT_CHAT = "system_event_chat";
    private static final int MAX_STREAMS = 5;
    private static final int TOAST_TIME = 10000;

    private static volatile NotificationUtils instance;
    private Toast serverDisconnected;
    private Toast networkDisconnected;
    /**
     * Sound plays only while this is true and isPlaySoundRestricted is false. It starts from the
     * saved setting and is changed by restrictSound.
     */
    private boolean isSoundAvailable = true;
    public boolean isPlaySoundRestricted = false;
    private SoundPool sp;
    private Toast reconnected;
    private int numberOfAttempts = 0;
    private boolean mustShowConnect = false;

    private int outgoing_mess_in_chat;
    private int incoming_mess_out_chat;
    private int incoming_mess_in_chat;
    private int incoming_offer;
    private Context context;

    private NotificationUtils(Context context) {
        this.context = context;
        isSoundAvailable = SettingsAdapter.ReadBoolean(context, "Sound_Notification");
        initSoundPool(context);
    }

    /**
     * Only the first call's context is kept. Later calls ignore their argument until
     * releaseNotifications clears the instance.
     */
    public static NotificationUtils getInstance(Context context) {
        NotificationUtils localInstance = instance;
        if (localInstance == null) {
            synchronized (NotificationUtils.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new NotificationUtils(context);
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    public void releaseNotifications() {
        releasePlayer();
        releaseContext();
        instance = null;
    }

    private void initSoundPool(Context context) {
        // Up to five streams can play at once on the music stream; the final 0 is the source
        // quality argument.
        sp = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        sp.setOnLoadCompleteListener(this);
        incoming_mess_in_chat = sp.load(context, R.raw.incoming_mess_in_chat, 1);
        outgoing_mess_in_chat = sp.load(context, R.raw.outgoing_mess_in_chat, 1);
        incoming_mess_out_chat = sp.load(context, R.raw.incoming_mess_out_chat, 1);
        incoming_offer = sp.load(context, R.raw.incoming_offer, 1);
    }

    /**
     * Passing true enables playback and false disables it, because the flag is stored straight
     * into isSoundAvailable.
     */
    public void restrictSound(boolean flag) {
        isSoundAvailable = flag;
    }

    public void playSound(String soundFile) {
        if (!isPlaySoundRestricted && isSoundAvailable) {
            // Rebuilds the pool if it was released while a context is still held.
            if (sp == null && context != null) initSoundPool(context);

            // Defaults to the incoming in-chat sample, so SOUND_PUSH, the system event key and any
            // unmatched key all play that sound.
            int sound = incoming_mess_in_chat;



            switch (soundFile) {
                case SOUND_PUSH:
                    break;
                case SOUND_SYSTEM_EVENT_CHAT:
                    break;
                case SOUND_INCOMING_MESS_IN_CHAT:
                    sound = incoming_mess_in_chat;
                    break;
                case SOUND_INCOMING_OFFER:
                    sound = incoming_offer;
                    break;
                case SOUND_INCOMING_MESS_OUT_CHAT:
                    sound = incoming_mess_out_chat;
                    break;
                case SOUND_OUTGOING_MESS_IN_CHAT:
                    System.out.println("NOTIFIC : PLAY OUTGOING");
                    sound = outgoing_mess_in_chat;
                    break;
            }

            // Plays at full left and right volume, with priority 0, no looping and normal rate.
            if (context != null)
                sp.play(sound, 1, 1, 0, 0, 1f);


        } else Log.d("RestrictPlaySound", "restrictPlaySound worked");
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int i, int i1) {
    }

    private void releasePlayer() {
        if (sp != null) {
            sp.release();
            sp = null;
        }
    }

    /**
     * Shows the count in tv, capped so that anything above 99 (for example 150) shows "99+", while
     * the tag keeps the exact number. The shake animation is posted to iv, so it runs from its UI
     * queue after this call returns.
     */
    public void notifNumberAdapt(int number, final TextView tv, final ImageView iv, boolean isNeedToAnimate) {
        String text;

        if (number > 99) text = "99+";
        else text = String.valueOf(number);

        tv.setTag(number);
        tv.setText(text);

        if (iv != null && isNeedToAnimate) {
            iv.post(new Runnable() {
                @Override
                public void run() {
                    Animation shake = AnimationUtils.loadAnimation(iv.getContext(), R.anim.jerk);
                    iv.startAnimation(shake);
                }
            });
        }
    }

    /**
     * Cancels whichever toasts are held and drops the references.
     */
    public void cancelAllToasts() {
        if (serverDisconnected != null) serverDisconnected.cancel();
        if (networkDisconnected != null) networkDisconnected.cancel();
        if (reconnected != null) reconnected.cancel();
        serverDisconnected = null;
        networkDisconnected = null;
        reconnected = null;
    }

    /**
     * Counts failed connection attempts and marks that a reconnect notice is pending;
     * reactOnServerConnected resets both.
     */
    public void reactOnServerDisconnect(PlacechatActivity context, Bundle extra) {
        numberOfAttempts++;
        mustShowConnect = true;

        Log.d("socketError", "must toast disconnect");
    }

    public void reactOnServerConnected(PlacechatActivity context) {
        numberOfAttempts = 0;
        mustShowConnect = false;
    }

    /**
     * Dismisses each given dialog that is currently showing, skipping a null array and null
     * entries.
     */
    public void reactOnTimeout(ProgressDialog ... progressDialogs) {
        if (progressDialogs != null) {
            for (ProgressDialog progressDialog : progressDialogs) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    private void releaseContext() {
        context = null;
    }
}
