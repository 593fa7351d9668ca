// Stand-in for the app-side tracker runtime that the injected calls go to. The real runtime ships
// with an app and is not served; this one records each call (its name and values) in
// [TrackerCalls.calls] and passes the values through. It is on the test class path only.
package com.conviva.instrumentation.tracker

import android.content.Intent
import android.view.View
import java.io.InputStream
import java.net.URL
import java.net.URLConnection
import okhttp3.OkHttpClient

object TrackerCalls {
    val calls = mutableListOf<List<Any?>>()

    fun <T> record(name: String, vararg values: Any?, result: T): T {
        calls.add(listOf(name, *values))
        return result
    }
}

object ViewInstrumentation {
    @JvmStatic
    fun onClick(view: View?) = TrackerCalls.record("onClick", view, result = Unit)

    @JvmStatic
    fun wrappedOnClick(label: String?, onClick: Function0<Any?>): Function0<Any?> = {
        TrackerCalls.record("wrappedOnClick", label, result = Unit)
        onClick()
    }
}

object UrlConnectionInstrumentation {
    @JvmStatic
    fun openStream(url: URL): InputStream = TrackerCalls.record("openStream", url, result = url.openStream())

    @JvmStatic
    fun instrument(connection: URLConnection) = TrackerCalls.record("instrument", connection, result = connection)

    @JvmStatic
    fun getContent(url: URL): Any = TrackerCalls.record("getContent", url, result = url.content)
}

object NavigationInstrumentation {
    @JvmStatic
    fun instrument(navController: Any?) = TrackerCalls.record("navigation", navController, result = Unit)

    @JvmStatic
    fun setUserVisibleHint(fragment: Any?, isVisibleToUser: Boolean) =
        TrackerCalls.record("setUserVisibleHint", fragment, isVisibleToUser, result = Unit)
}

object FragmentInstrumentation {
    @JvmStatic
    fun onNewIntent(activity: Any?, intent: Intent?) = TrackerCalls.record("onNewIntent", activity, intent, result = Unit)
}

object OkHttp3Instrumentation {
    @JvmStatic
    fun instrumentOkHttpClient(client: OkHttpClient) =
        TrackerCalls.record("instrumentOkHttpClient", client, result = client)
}
