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

import androidx.core.app.I_2;
import androidx.core.app.e;
import androidx.core.app.z_2;

public final class MediaNotificationStyle extends z_2 {
   /**
    * Passed unchanged to MediaStyles.fill on both branches; it stays null if never assigned.
    */
   public int[] compactViewIndices;

   @Override
   public final void apply(e builder) {
      if (Build.VERSION.SDK_INT >= 34) {
         I_2 compatBuilder = (I_2)builder;
         int[] indices = this.compactViewIndices;
         Notification.MediaStyle remoteStyle = RemotePlaybackStyles.withRemotePlayback(MediaStyles.create(), null, 0, null, false);
         Notification.MediaStyle style = MediaStyles.fill(remoteStyle, indices, null);
         MediaStyles.apply(compatBuilder.b, style);
      } else {
         I_2 compatBuilder = (I_2)builder;
         int[] indices = this.compactViewIndices;
         Notification.MediaStyle style = MediaStyles.fill(MediaStyles.create(), indices, null);
         MediaStyles.apply(compatBuilder.b, style);
      }

   }

   @Override
   public final RemoteViews makeBigContentView(e builder) {
      return null;
   }

   @Override
   public final RemoteViews makeContentView(e builder) {
      return null;
   }
}
