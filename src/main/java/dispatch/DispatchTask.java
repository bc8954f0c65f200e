/*
 * Runnable that carries one deferred action, selected by kind, together with its target, payload
 * and index, so that the action can be posted to an executor. It
 * plays the channel at index from the activity's TV or radio list, then loads the media page if it
 * is a TV channel and that page is not already shown.
 */
package dispatch;

import android.webkit.WebView;

import app.bridge.ChannelItem;
import app.bridge.MediaController2;

import com.mo.client.ui.MainActivity;

import java.util.List;

import lang.Preconditions;

public final class DispatchTask implements Runnable {
   public final int kind;
   public final Object payload;
   public final int index;
   public final Object target;

   public DispatchTask(Object target, int index, Object payload, int kind) {
      this.kind = kind;
      this.target = target;
      this.index = index;
      this.payload = payload;
   }

   /**
    * Differs from the other constructor only in argument order, and both fill the same four
    * fields, so a caller must follow the order of the constructor it calls.
    */
   public DispatchTask(Object target, Object payload, int index, int kind) {
      this.kind = kind;
      this.target = target;
      this.payload = payload;
      this.index = index;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      default:
         MainActivity activity = (MainActivity)this.target;

         MediaController2 player = ((MainActivity)this.target).media;
         // A missing media controller makes the task throw instead of playing anything.
         if (player == null) {
            Preconditions.fail("media");
            throw null;
         }

         String kind = (String)this.payload;
         List channels = null;
         // Only the exact payload "tv" selects the TV list; any other string, such as "radio",
         // selects the radio list.
         if (kind.equals("tv")) {
            channels = (List)player.tvChannels.getValue();
         } else {
            channels = (List)player.radioChannels.getValue();
         }

         Preconditions.checkParameter("<this>", channels);
         int position = this.index;
         ChannelItem channel = null;
         // An index outside the list leaves channel null. For example, index 5 with 3 channels
         // plays nothing, yet the page check below still runs.
         if (position >= 0 && position < channels.size()) {
             channel = (ChannelItem)channels.get(position);
         }

         if (channel != null) {
            player.play(kind, channel.url, channel.name, channel.subtitle);
         }

         // Navigation happens only for TV, and only when the activity is not already on
         // Media.html, which avoids reloading the page that is showing.
         if (kind.equals("tv") && !((MainActivity)this.target).isCurrentPage("Media.html")) {
             WebView w = activity.web;
             if (w == null) {
                 Preconditions.fail("web");
                 throw null;
             }
            w.loadUrl("file:///android_asset/ui/Media.html");
         }
      }

   }
}
