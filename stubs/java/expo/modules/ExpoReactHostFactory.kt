// Stand-in for Expo's React host factory: builds the host from the app's package list.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<String>): ReactHost =
    ReactHost(context, packageList)
}
