/*
 * Notification style that builds a platform Notification.MediaStyle and applies it to the
 * Notification.Builder held by the compat builder, marking compactViewIndices as the actions shown
 * in the collapsed view. On API 34 and above, the style first goes through
 * RemotePlaybackStyles.withRemotePlayback with null, zero and false arguments. Both content-view
 * factories return null, so this style supplies no custom RemoteViews.
 */
package notification;

import android.app.Notification;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationBuilderWithBuilderAccessor;
import androidx.core.app.NotificationCompat;

public final class MediaNotificationStyle extends NotificationCompat.Style {
   /**
    * Passed unchanged to MediaStyles.fill on both branches; it stays null if never assigned.
    */
   public int[] compactViewIndices;

   @Override
   public final void apply(NotificationBuilderWithBuilderAccessor builder) {
      if (Build.VERSION.SDK_INT >= 34) {
         NotificationBuilderWithBuilderAccessor compatBuilder = builder;
         int[] indices = this.compactViewIndices;
         Notification.MediaStyle remoteStyle = RemotePlaybackStyles.withRemotePlayback(MediaStyles.create(), null, 0, null, false);
         Notification.MediaStyle style = MediaStyles.fill(remoteStyle, indices, null);
         MediaStyles.apply(compatBuilder.getBuilder(), style);
      } else {
         NotificationBuilderWithBuilderAccessor compatBuilder = builder;
         int[] indices = this.compactViewIndices;
         Notification.MediaStyle style = MediaStyles.fill(MediaStyles.create(), indices, null);
         MediaStyles.apply(compatBuilder.getBuilder(), style);
      }

   }

   @Override
   public final RemoteViews makeBigContentView(NotificationBuilderWithBuilderAccessor builder) {
      return null;
   }

   @Override
   public final RemoteViews makeContentView(NotificationBuilderWithBuilderAccessor builder) {
      return null;
   }
}
