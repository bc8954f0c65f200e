/*
 * Holds what is needed to read an app asset and report on it: an executor and a listener for
 * events, the asset name, a cache directory, and a byte array chosen by API level. Events pass
 * through dispatchEvent, which wraps them in a kind-0 DispatchTask so that the listener runs on
 * the executor and not on the caller's thread.
 */
package dispatch;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AssetLoader {
   public byte[] buffer;
   public final File cacheDir;
   public final byte[] ciphertext;
   public boolean closed = false;
   public ProfileEntry[] cachedEntries;
   public final Executor executor;
   public final AssetListener listener;
   public final String assetName;

   public AssetLoader(AssetManager assets, Executor executor, AssetListener listener, String assetName, File cacheDir) {
      this.executor = executor;
      this.listener = listener;
      this.assetName = assetName;
      this.cacheDir = cacheDir;
      byte[] ciphertext = null;
      // API 26 and 27 each get their own array, 28 to 30 share one, and 31 to 34 share another.
      // For example, SDK 29 selects VERSION_API_28. Below 26 or above 34 the field stays null.
      int apiLevel = Build.VERSION.SDK_INT;
      if (apiLevel <= 34) {
         switch (apiLevel) {
            case 26:
               ciphertext = ProfileWriter.VERSION_API_26;
               break;
            case 27:
               ciphertext = ProfileWriter.VERSION_API_27;
               break;
            case 28:
            case 29:
            case 30:
               ciphertext = ProfileWriter.VERSION_API_28;
               break;
            case 31:
            case 32:
            case 33:
            case 34:
               ciphertext = ProfileWriter.VERSION_API_31;
               break;
         }
      }
      this.ciphertext = ciphertext;
   }

   /**
    * Returns null when the asset cannot be opened as a file descriptor, while any other
    * IOException reaches the caller.
    */
   public final FileInputStream openAsset(AssetManager assets, String assetName) throws IOException {
      FileInputStream stream = null;
      try {
         return assets.openFd(assetName).createInputStream();
      } catch (FileNotFoundException e) {
         String message = e.getMessage();
         // openFd works only on uncompressed assets. A not-found message that mentions
         // "compressed" is therefore reported to the listener, and any other not-found case
         // returns null with no callback.
         if (message != null && message.contains("compressed")) {
            this.listener.onCompressedAsset();
         }
      }
      return stream;
   }

   /**
    * Posts the event through the executor, so its delivery is asynchronous when the executor is.
    */
   public final void dispatchEvent(int code, Serializable data) {
      Executor executor = this.executor;
      DispatchTask task = new DispatchTask(this, code, data, 0);
      executor.execute(task);
   }
}
