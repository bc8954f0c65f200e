/*
 * Runnable that runs one of several deferred actions, chosen by index, casting the target and
 * payload to the types that action needs. Index 8 opens a URI in a new task, 9 shows an update
 * prompt by injecting a bundled script into the WebView. Every throwable, checked or not, leaves run
 * unchanged by way of
 * sneakyThrow.
 */
package dispatch;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;


import com.mo.client.ui.MainActivity;

import result.Failure;

import update.UpdateInfo;


import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.io.TextStreamsKt;
import io.CloseableUtils;
import lang.Preconditions;
import text.Charsets;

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
         case 8: {
            MainActivity activity = (MainActivity)this.target;
            Uri uri = (Uri)this.payload;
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

            // A destroyed or paused activity is skipped entirely, and cachedState is updated only
            // when the prompt can be shown.
            if (!activity.isDestroyed() && !activity.paused) {
               activity.pendingUpdate = info;

               Object result;
               try {
                  InputStream stream = activity.getAssets().open("ui/update.js");
                  Preconditions.checkExpression("open(...)", stream);
                  Charset charset = Charsets.UTF_8;
                  InputStreamReader streamReader = new InputStreamReader(stream, charset);
                  BufferedReader reader = new BufferedReader(streamReader, 8192);

                  // A read failure closes the reader with that error attached and rethrows it, and
                  // the outer catch turns the error into a Failure. On success the reader is
                  // closed with no error.
                  try {
                     result = TextStreamsKt.readText(reader);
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
                  WebView webView = activity.web;
                  if (webView == null) {
                     Preconditions.fail("web");
                     throw null;
                  }

                  // The bundled script runs first, and then MoUpdate.show is called only when
                  // window.MoUpdate is defined. Passing null means no result callback is needed.
                  webView.evaluateJavascript(script + "\n" + ";" + "window.MoUpdate&&MoUpdate.show(" + obj + ");" + "", null);
               }
            }
            break;
         }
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
