/*
 * Checks the rewritten bytecode by running it. InstrumentingLoader defines the chosen classes from
 * ClassInstrumenter's output, the tests call them by reflection, and TrackerCalls.calls, cleared
 * before each test, shows which hooks ran and with what values. Every other class comes unchanged
 * from the parent loader, so the hook objects, Android types and returned objects stay shared with
 * the test and can be cast there.
 */
package com.conviva.sdk.plugin.asm

import android.content.ContextWrapper
import android.content.Intent
import android.view.View
import com.conviva.instrumentation.tracker.TrackerCalls
import com.conviva.sdk.plugin.ConvivaExtension
import com.conviva.sdk.plugin.InstrumentationConfig
import java.io.File
import java.net.URL
import java.net.URLConnection
import okhttp3.OkHttpClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * onClick is empty, so the one onClick call the test expects comes only from the instrumentation.
 */
class Listener : View.OnClickListener {
    override fun onClick(v: View) {}
}

class Screen {
    /** The lambda's body takes the captured long (two slots) before the view. */
    fun listener(id: Long): View.OnClickListener = View.OnClickListener { it.tag = id }
}

/**
 * Each of the four calls should reach its own hook. The test expects them in this order:
 * openStream, instrument, getContent, instrumentOkHttpClient.
 */
class Network {
    fun fetch(url: URL): List<Any?> = listOf(
        url.openStream().use { String(it.readBytes()) },
        url.openConnection(),
        url.content.javaClass,
        OkHttpClient.Builder().build()
    )
}

/** Loads the named classes as [ClassInstrumenter] rewrites them, and the rest from the test class path. */
class InstrumentingLoader(conviva: ConvivaExtension, private vararg val names: String) :
    ClassLoader(InstrumentingLoader::class.java.classLoader) {
    /**
     * The instrumenter resolves types over the test JVM's own class path.
     */
    private val instrumenter = ClassInstrumenter(
        InstrumentationConfig(conviva, System.getProperty("java.class.path").split(File.pathSeparator).map { File(it).toURI().toURL() })
    )

    /**
     * A listed name is read as bytes through the parent and defined here, so the parent's copy is
     * never used for it. findLoadedClass keeps a second request from defining the class twice,
     * which defineClass would reject.
     */
    override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
        if (name !in names) return super.loadClass(name, resolve)
        findLoadedClass(name) ?: parent.getResourceAsStream(name.replace('.', '/') + ".class")!!.use {
            val bytes = instrumenter.instrument(it.readBytes())
            defineClass(name, bytes, 0, bytes.size)
        }
    }

    /**
     * The class must have exactly one public constructor.
     */
    fun new(name: String, vararg args: Any?): Any =
        loadClass(name).constructors.single().newInstance(*args)
}

class InstrumentationTest {
    /** A view allocated without its constructor, which needs the Android runtime's native code. */
    private val view = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe")
        .apply { isAccessible = true }.let { (it.get(null) as sun.misc.Unsafe).allocateInstance(View::class.java) as View }

    /**
     * calls is one global list, so a test sees only its own calls.
     */
    @BeforeEach
    fun clearCalls() = TrackerCalls.calls.clear()

    @Test
    fun `clicks on a listener class and a listener lambda report the view, unless click tracking is off`() {
        for (tracking in listOf(true, false)) {
            // Each pass needs a new loader, because a loader defines each class only once and the
            // instrumenter settings differ.
            val loader = InstrumentingLoader(ConvivaExtension().apply { clickTracking = tracking }, Listener::class.java.name, Screen::class.java.name)
            (loader.new(Listener::class.java.name) as View.OnClickListener).onClick(view)
            val screen = loader.new(Screen::class.java.name)
            (screen.javaClass.getMethod("listener", Long::class.java).invoke(screen, 7L) as View.OnClickListener).onClick(view)
            // Both listeners must report the view and not the long 7. For the lambda, the view
            // sits after the two slots the captured long takes.
            assertEquals(if (tracking) listOf(listOf("onClick", view), listOf("onClick", view)) else emptyList<Any>(), TrackerCalls.calls)
            TrackerCalls.calls.clear()
        }
    }

    @Test
    fun `the compose clickable hands ClickableElement its onClick wrapped with the label`() {
        val loader = InstrumentingLoader(ConvivaExtension(), "androidx.compose.foundation.ClickableKt")
        val clickable = loader.loadClass("androidx.compose.foundation.ClickableKt").methods.single { it.name == "clickable-O2vRcR0" }
        var clicked = false
        // The arguments follow clickable's parameters in order. ClickableElement comes from the
        // parent loader, so the cast works.
        val element = clickable.invoke(null, null, null, null, true, "Play", null, { clicked = true }) as androidx.compose.foundation.ClickableElement
        element.onClick()
        // The label is recorded only when the wrapped onClick runs, and clicked shows that the
        // original lambda still runs after it.
        assertEquals(listOf(listOf("wrappedOnClick", "Play")), TrackerCalls.calls)
        assertEquals(true, clicked)
    }

    @Test
    fun `navigation and fragment events call their hooks with the receiver and the argument`() {
        val loader = InstrumentingLoader(ConvivaExtension(), "androidx.navigation.NavController", "androidx.fragment.app.Fragment", "androidx.fragment.app.FragmentActivity")
        // A null base context is enough, because NavController only stores the context.
        val context = ContextWrapper(null)
        val intent = Intent("open")
        val navController = loader.new("androidx.navigation.NavController", context)
        val fragment = loader.new("androidx.fragment.app.Fragment")
        fragment.javaClass.getMethod("setUserVisibleHint", Boolean::class.java).invoke(fragment, true)
        val activity = loader.new("androidx.fragment.app.FragmentActivity")
        activity.javaClass.getMethod("onNewIntent", Intent::class.java).invoke(activity, intent)
        assertEquals(listOf(
            listOf("navigation", navController),
            listOf("setUserVisibleHint", fragment, true),
            listOf("onNewIntent", activity, intent)
        ), TrackerCalls.calls)
    }

    @Test
    fun `url and okhttp calls go through their hooks and still work, unless network tracking is off`(@TempDir dir: File) {
        // A file URL lets every call succeed without a network.
        val url = File(dir, "page.txt").apply { writeText("hello") }.toURI().toURL()
        for (tracking in listOf(true, false)) {
            val loader = InstrumentingLoader(ConvivaExtension().apply { networkTracking = tracking }, Network::class.java.name)
            val network = loader.new(Network::class.java.name)
            val (text, connection, content, client) = network.javaClass.getMethod("fetch", URL::class.java).invoke(network, url) as List<*>
            assertEquals("hello", text)
            assertEquals(url, (connection as URLConnection).url)
            // url.content here runs uninstrumented in the test itself, so only its class is
            // compared.
            assertEquals(url.content.javaClass, content)
            val hooks = TrackerCalls.calls.map { it[0] to it[1] }
            // Each hook is paired with its first recorded value.
            assertEquals(if (tracking) listOf("openStream" to url, "instrument" to connection, "getContent" to url, "instrumentOkHttpClient" to client) else emptyList(), hooks)
            TrackerCalls.calls.clear()
        }
    }
}
