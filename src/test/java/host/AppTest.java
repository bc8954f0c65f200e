package host;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A test of the app as the start command runs it; its app ends with the test, as its process would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class AppTest {
    @After
    public void endApp() {
        if (AppHarness.current != null) AppHarness.current.kill();
        AppHarness.current = null;
    }
}
