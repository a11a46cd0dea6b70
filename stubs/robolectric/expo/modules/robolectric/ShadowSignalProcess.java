// Part of the host stand-in: a Robolectric shadow of android.os.Process. Robolectric's sendSignal
// does nothing, so the engine's signals would never reach its programs; this one sends them.
package expo.modules.robolectric;

import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@Implements(android.os.Process.class)
public class ShadowSignalProcess extends ShadowProcess {
  @Implementation
  protected static void sendSignal(int pid, int signal) {
    try {
      new ProcessBuilder("kill", "-" + signal, Integer.toString(pid)).start().waitFor();
    } catch (IOException | InterruptedException e) {
      throw new IllegalStateException("kill -" + signal + " " + pid + " failed", e);
    }
  }
}
