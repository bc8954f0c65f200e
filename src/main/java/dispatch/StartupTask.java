/*
 * Two-stage startup runnable. Kind 0, posted to the main thread, hands kind 1 to a fresh
 * single-thread executor. Kind 1, and any index other than 0, writes the profile through
 * ProfileWriter with the default diagnostics and false as the last argument.
 */
package dispatch;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import profile.InstallDiagnostics;

public final class StartupTask implements Runnable {
   public final int index;
   public final Context context;

   public StartupTask(Context context, int index) {
      this.index = index;
      this.context = context;
   }

   @Override
   public final void run() {
      int i = index;
      Context context = this.context;

      switch (i) {
         case 0:
            // With no core threads, a keep-alive of 0 and an unbounded queue, the pool starts one
            // worker for the task and lets it end once the queue is empty.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1,
                    0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue());
            executor.execute(new StartupTask(context, 1));
            return;

         default:
            androidx.media3.exoplayer.hls.offline.a_2 manager = new androidx.media3.exoplayer.hls.offline.a_2();
            InstallDiagnostics requirements = ProfileWriter.DEFAULT_DIAGNOSTICS;
            ProfileWriter.writeProfile(context, manager, requirements, false);
      }
   }
}
