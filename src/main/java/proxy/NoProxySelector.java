/*
 * Proxy selector that always routes connections directly. select rejects a null URI with
 * IllegalArgumentException and otherwise returns a list holding only Proxy.NO_PROXY, and
 * connectFailed ignores failures. The selector keeps no state, so one shared instance serves every
 * caller.
 */
package proxy;

import kotlin.collections.CollectionsKt;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

public final class NoProxySelector extends ProxySelector {
   public static final NoProxySelector instance = new NoProxySelector();

   @Override
   public final void connectFailed(URI uri, SocketAddress address, IOException error) {
   }

   @Override
   public final List select(URI uri) {
      StringBuilder message;
      if (uri == null) {
         message = new StringBuilder();
         message.append("uri");
         message.append(" must not be null");
         throw new IllegalArgumentException(message.toString());
      } else {
         return CollectionsKt.listOf(Proxy.NO_PROXY);
      }
   }
}
