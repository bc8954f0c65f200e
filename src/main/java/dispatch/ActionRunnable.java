/*
 * Runnable that runs one of several deferred actions, chosen by index, casting the target and
 * payload to the types that action needs. Index 0 schedules startup work on the main looper after
 * a randomized delay, and 1 to 7 forward to media3 and Guava helpers. Index 8 opens a URI in a new
 * task, 9 shows an update prompt by injecting a bundled script into the WebView, and any other
 * index delivers a Typeface. Every throwable, checked or not, leaves run unchanged by way of
 * sneakyThrow.
 */
package dispatch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView;
import androidx.media3.ui.PlayerView;
import androidx.profileinstaller.ProfileInstallerInitializer;

import com.google.common.util.concurrent.F_2;
import com.google.common.util.concurrent.z_2;
import com.mo.client.ui.MainActivity;

import outcome.Failure;

import update.UpdateInfo;

import widget.TypefaceReceiver;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import util.NumberConverter;
import io.CloseableUtils;
import check.Preconditions;
import charset.Charsets;

public final class ActionRunnable implements Runnable {
   public final int index;
   public final Object target;
   public final Object payload;

   public ActionRunnable(Object target, Object payload, int index) {
      this.index = index;
      this.target = target;
      this.payload = payload;
   }

   @Override
   public final void run() {
      try {
         switch(this.index) {
         case 0:
            ProfileInstallerInitializer initializer = (ProfileInstallerInitializer)this.target;
            Context context = (Context)this.payload;

            Handler handler;
            // On API 28 and above, the handler comes from PrayerSchedule.createAsync; older
            // versions use a plain Handler. Both are bound to the main looper.
            if (Build.VERSION.SDK_INT >= 28) {
               handler = PrayerSchedule.createAsync(Looper.getMainLooper());
            } else {
               handler = new Handler(Looper.getMainLooper());
            }

            // Math.max(1000, 1) is always 1000, so nextInt yields 0 to 999 and the delay falls
            // between 5000 and 5999 ms. For example, a draw of 250 gives 5250 ms.
            long delayMs = (long)(5000 + (new Random()).nextInt(Math.max(1000, 1)));
            initializer.getClass();

            // The kind-0 StartupTask runs on the main thread and from there moves the profile
            // write onto a background thread.
            handler.postDelayed(new StartupTask(context, 0), delayMs);
            break;
         case 1:
            SimpleBasePlayer.p((SimpleBasePlayer)this.target, (z_2)this.payload);
            break;
         case 2:
            NetworkTypeObserver.a((NetworkTypeObserver)this.target, (NetworkTypeObserver.Listener)this.payload);
            break;
         case 3:
            Util.b((F_2)this.target, (z_2)this.payload);
            break;
         case 4:
            AudioRendererEventListener.EventDispatcher.l((AudioRendererEventListener.EventDispatcher)this.target, (String)this.payload);
            break;
         case 5:
            DefaultAudioSink.b((AudioSink.Listener)this.target, (AudioSink.AudioTrackConfig)this.payload);
            break;
         case 6:
            SphericalGLSurfaceView.b((SphericalGLSurfaceView)this.target, (SurfaceTexture)this.payload);
            break;
         case 7:
            PlayerView.a((PlayerView)this.target, (Bitmap)this.payload);
            break;
         case 8: {
            MainActivity activity = (MainActivity)this.target;
            Uri uri = (Uri)this.payload;
            Object companion = MainActivity.Companion;
            try {
               Intent intent = new Intent("android.intent.action.VIEW", uri);
               // The value 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which lets the view intent
               // start as a new task.
               Intent withFlags = intent.addFlags(268435456);
               activity.startActivity(withFlags);
            } catch (Throwable ignored) {
            }
            break;
         }
         case 9: {
            MainActivity activity = (MainActivity)this.target;
            UpdateInfo info = (UpdateInfo)this.payload;
            Object companion = MainActivity.Companion;

            // A destroyed or paused activity is skipped entirely, and cachedState is updated only
            // when the prompt can be shown.
            if (!activity.isDestroyed() && !activity.paused) {
               activity.cachedState = info;

               Object result;
               try {
                  InputStream stream = activity.getAssets().open("ui/update.js");
                  Preconditions.checkExpression("open(...)", stream);
                  Charset charset = Charsets.DEFAULT;
                  InputStreamReader streamReader = new InputStreamReader(stream, charset);
                  BufferedReader reader = new BufferedReader(streamReader, 8192);

                  // A read failure closes the reader with that error attached and rethrows it, and
                  // the outer catch turns the error into a Failure. On success the reader is
                  // closed with no error.
                  try {
                     result = NumberConverter.readText(reader);
                  } catch (Throwable readError) {
                     CloseableUtils.closeFinally(reader, readError);
                     throw readError;
                  }

                  CloseableUtils.closeFinally(reader, null);
               } catch (Throwable error) {
                  result = new Failure(error);
               }

               // A Failure maps to a null script, so the prompt is quietly not shown when
               // update.js cannot be read.
               String script = (String)(result instanceof Failure ? null : result);
               if (script != null) {
                  // The notes collection becomes a JSON array, and versionName and mandatory are
                  // copied as they are.
                  JSONObject obj = (new JSONObject()).put("versionName", info.versionName).put("notes", new JSONArray((Collection)info.notes)).put("mandatory", info.mandatory);
                  WebView webView = activity.webView;
                  if (webView == null) {
                     Preconditions.throwUninitialized("web");
                     throw null;
                  }

                  // The bundled script runs first, and then MoUpdate.show is called only when
                  // window.MoUpdate is defined. Passing null means no result callback is needed.
                  webView.evaluateJavascript(script + "\n" + ";" + "window.MoUpdate&&MoUpdate.show(" + obj + ");" + "", null);
               }
            }
            break;
         }
         default:
            ((TypefaceReceiver)this.target).onTypeface((Typeface)this.payload);
         }
      } catch (Throwable undeclared) {
         // Rethrowing by way of sneakyThrow lets the checked JSONException from put escape run,
         // which declares no exceptions.
         throw sneakyThrow(undeclared);
      }
   }

   // Rethrows checked exceptions (such as JSONException) without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so the original throwable is thrown as it is. The
      // RuntimeException return type exists only so callers can write throw.
      throw (T) thrown;
   }
}
