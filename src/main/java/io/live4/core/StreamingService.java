/*
 * Bound Android service that keeps a foreground notification showing elapsed time and a STOP
 * action while a client is bound. onBind registers the notification channel, builds the
 * notification and calls startForeground, and onUnbind removes it again. Clients update the shown
 * time through setTime and register a listener, which a STOP press reaches through a broadcast to
 * StopButtonHandler. setTime uses the manager and builder created in onBind, so onBind must have
 * run first.
 */
package io.live4.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.vg.util.TimeUtil;

import io.live4.LiveStreamActivity;
import io.live4.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamingService extends Service {

    private static final Logger log = LoggerFactory.getLogger(StreamingService.class);

    public static final String NOTIFICATION_CHANNEL_ID = "notification_channel_live4_4";

    /**
     * The same id is used for startForeground and for later notify calls, so each update replaces
     * the shown notification.
     */
    public static final int NOTIFICATION_ID = 42;

    /**
     * Static because StopButtonHandler is created by the system without a reference to this
     * service; it is shared by all instances and holds whichever listener was set last.
     */
    private static NotificationListener listener;

    private NotificationManager notificationManager;
    private NotificationCompat.BigTextStyle notificationStyle;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Last value passed to setTime; it starts at 0, so the first update shows only if its time is
     * positive.
     */
    private long lastTime;

    /**
     * Returned to in-process clients so they can call the service's methods directly.
     */
    public class LocalBinder extends Binder {
        public StreamingService getService() {
            return StreamingService.this;
        }
    }

    public interface NotificationListener {
        void onStop();
    }

    /**
     * Target of the STOP action's broadcast; does nothing while no listener is set.
     */
    public static class StopButtonHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(listener != null) {
                listener.onStop();
            }
        }
    }

    @Override
    public void onCreate() {
        log.debug("onCreate()");

        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        log.debug("onBind()");

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);


        registerNotificationChannel();

        // clicking notification goes to LiveStreamActivity
        final Intent notificationIntent = new Intent(this, LiveStreamActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing LiveStreamActivity forward instead
        // of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);


        // clicking STOP button goes to BroadcastReceiver which calls `listener`
        final PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, StopButtonHandler.class), 0);


       
        // The expanded text and the collapsed text both start at hms(0), and setTime replaces them
        // together.
        notificationStyle = new NotificationCompat.BigTextStyle().bigText(TimeUtil.hms(0));

        notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_small_icon)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notification_large_icon))
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(TimeUtil.hms(0))
                .setOngoing(true)
                .setContentIntent(notificationPendingIntent)
                .setStyle(notificationStyle)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOnlyAlertOnce(true)
                .setColor(getResources().getColor(R.color.live4_red))
                .setColorized(true)
                .addAction(R.drawable.ic_stop_black_64dp, getString(R.string.notification_action_stop), stopIntent)
        ;

        final Notification notification = notificationBuilder.build();

        // Promotes the service to foreground and shows the notification for as long as it stays
        // bound.
        startForeground(NOTIFICATION_ID, notification);


        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log.debug("onUnbind()");

        // Remove notification
        stopForeground(true);

        // The default onUnbind returns false, so a later bind calls onBind again rather than
        // onRebind, and onBind rebuilds the notification.
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        log.debug("onDestroy()");
        super.onDestroy();
    }

    /**
     * Notifies only when the time grows but always stores it; e.g. after 10, setTime(5) shows
     * nothing yet lowers lastTime, so a following setTime(6) shows 6.
     */
    public void setTime(long time) {
        if(time > lastTime) {
            notificationStyle.bigText(TimeUtil.hms(time));
            notificationBuilder.setContentText(TimeUtil.hms(time));
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
        lastTime = time;
    }

    public void setListener(NotificationListener l) {
        // Writes the static field, so the listener affects every instance; passing null clears it.
        listener = l;
    }


    public void registerNotificationChannel() {
        // Notification channels exist only from API 26; on earlier versions the builder's priority
        // applies instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        //Notification Channel is needed to set the importance of the notification to maximum
        if(notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) != null) {
            // An existing channel is kept as it is, and the settings below are not applied to it
            // again.
            return;
        }
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_MAX);

        notificationChannel.setDescription(getString(R.string.notification_channel_descr));
        // Lights, vibration, sound and badge are all turned off, so the maximum-importance channel
        // stays silent.
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationChannel.setSound(null, null);
        notificationChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(notificationChannel);

    }
}
