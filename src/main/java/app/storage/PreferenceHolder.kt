/*
 * Gives other classes the app's private shared preferences file named app.
 */
package app.storage

import android.content.Context
import android.content.SharedPreferences

class PreferenceHolder(context: Context) {
    val app: SharedPreferences = context.getSharedPreferences("app", Context.MODE_PRIVATE)
}
