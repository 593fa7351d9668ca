// Test fixture named as the navigation library's class that the visitor matches.
package androidx.navigation

import android.content.Context

/**
 * The test expects constructing one to report the new instance to the navigation hook.
 */
open class NavController(val context: Context)
