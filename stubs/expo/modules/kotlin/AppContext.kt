// Stand-in for expo-modules-core's AppContext: the host hands each module its Android context.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
