/*
 * Receives numbered AssetLoader events and a notice about compressed assets.
 */
package dispatch;

import java.io.Serializable;

public interface AssetListener {
   void onEvent(int code, Serializable data);

   void onCompressedAsset();
}
