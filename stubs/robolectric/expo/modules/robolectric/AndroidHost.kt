// Part of the host stand-in: starts the app on Robolectric (the Android host here) as a phone does,
// from its manifest's launcher activity, and lets callers wait on the React host's calls while the
// main looper runs.
package expo.modules.robolectric

import android.app.Activity
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object AndroidHost {
  /** Launches the app's launcher activity; returns it with the app's React host. */
  fun launch(): Pair<Activity, ReactHost> {
    val app = RuntimeEnvironment.getApplication()
    // Android puts an app's native libraries here when it installs it; here they are the stand-ins.
    app.applicationInfo.nativeLibraryDir = File(System.getProperty("stubs.dir"), "native").absolutePath
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
    val host = (app as ReactApplication).reactHost
    host.whileWaiting = {
      if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
    }
    return activity to host
  }
}
