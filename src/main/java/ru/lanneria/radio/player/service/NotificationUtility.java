/*
 * Builds the player service's notifications: a media-style notification whose text, artwork and
 * buttons come from a media session and a playback state, a plain high-priority alert, and the
 * low-importance channel they are posted to. The media builder reads title, subtitle, description
 * and icon from the session controller's metadata, and changes the text when the wake-up alarm is
 * on. Each button fires a media-button pending intent, so a press reaches the session as a
 * PlaybackStateCompat action rather than calling the player directly.
 */
package ru.lanneria.radio.player.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;

import com.synonex.alarmtimer.AlarmTimerController;

import ru.lanneria.radio.R;

class NotificationUtility {
    /**
     * The channel must already exist on Android 8.0 and later (see createNotificationChannel), or
     * the notification is not shown.
     */
    static Notification createNotification(Context context, MediaSessionCompat mediaSession,
                                           int playbackState, String channelId) {
        NotificationCompat.Builder builder = createNotificationBuilder(context, mediaSession, channelId);
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowCancelButton(true)
                .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
                .setMediaSession(mediaSession.getSessionToken());

        // With STATE_NONE no buttons and no compact view are set, so only the metadata and the
        // cancel button appear.
        if (playbackState != PlaybackStateCompat.STATE_NONE) {
            builder.addAction(new NotificationCompat.Action(
                    R.drawable.ic_notification_previous, context.getString(R.string.previous),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));

            // Buffering and connecting count as playing, so the middle button offers pause as soon
            // as playback is requested.
            if (playbackState == PlaybackStateCompat.STATE_PLAYING
                    || playbackState == PlaybackStateCompat.STATE_BUFFERING
                    || playbackState == PlaybackStateCompat.STATE_CONNECTING) {
                builder.addAction(new NotificationCompat.Action(
                        R.drawable.ic_notification_pause, context.getString(R.string.pause),
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE)));
            } else {
                builder.addAction(new NotificationCompat.Action(
                        R.drawable.ic_notification_play, context.getString(R.string.play),
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE)));
            }

            builder.addAction(new NotificationCompat.Action(
                    R.drawable.ic_notification_next, context.getString(R.string.next),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));

            // The indexes follow the addAction order above: 0 is previous, 1 is play or pause, 2
            // is next, and all three appear in the compact view.
            mediaStyle.setShowActionsInCompactView(0, 1, 2);
        }

        // setOnlyAlertOnce keeps repeated updates of the same notification from alerting again.
        // PRIORITY_HIGH only has an effect before Android 8.0, because later versions use the
        // channel's importance instead.
        builder.setStyle(mediaStyle)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOnlyAlertOnce(true);

        Notification notification = builder.build();

        return notification;
    }

    /**
     * A plain text alert with no session, actions or content intent. Public visibility shows its
     * full text on the lock screen.
     */
    static Notification createNotificationAlert(Context context, String channelId, String title, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);

        Notification notification = builder.build();

        return notification;
    }

    private static NotificationCompat.Builder createNotificationBuilder(Context context, MediaSessionCompat mediaSession,
                                                                        String channelId) {
        MediaControllerCompat mediaController = mediaSession.getController();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // Tapping the notification opens the session's activity. Swiping it away sends ACTION_STOP
        // through the media button receiver, the same as the cancel button.
        builder.setContentIntent(mediaController.getSessionActivity())
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // The Boolean is unboxed in both ifs below.
        Boolean bWakeupTimerIsOn = AlarmTimerController.Companion.getInstance().isWakeUpAlarmEnabled();

        MediaMetadataCompat mediaMetadata = mediaController.getMetadata();
        if (mediaMetadata != null) {
            MediaDescriptionCompat description = mediaMetadata.getDescription();
            builder.setContentTitle(description.getTitle())
                    .setContentText(description.getSubtitle())
                    .setSubText(description.getDescription())
                    .setLargeIcon(description.getIconBitmap());

            // Example: description "A" with subtitle "B" gives the text "A - B". An empty subtitle
            // leaves just "A". An empty description keeps the subtitle that was set above.
            if (bWakeupTimerIsOn) {
                CharSequence desc = description.getDescription();
                CharSequence subtitle = description.getSubtitle();

                if (desc != null && desc.length() > 0) {
                    if (subtitle != null && subtitle.length() > 0) {
                        builder.setContentText(desc + " - " + subtitle);
                    } else {
                        builder.setContentText(desc);
                    }
                }
            }
        }
        // Replaces the description set above as subtext, and this applies even when there is no
        // metadata.
        if (bWakeupTimerIsOn) {
            builder.setSubText(context.getString(R.string.wake_up_alarm_enabled));
        }

        return builder;
    }

    static void createNotificationChannel(Context context, String channelId, CharSequence channelName) {
        // NotificationChannel exists only from API 26, so this must be called on Android 8.0 or
        // later. IMPORTANCE_LOW posts without sound.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }
}
