/*
 * Drives the whole plugin through the host example's helpers. Each test builds an app project,
 * runs the registered transform over class folders and jars made in a temporary folder, and
 * inspects the output. A class counts as instrumented when its bytes name the tracker package. It
 * counts as untouched when it equals its input byte for byte.
 */
package com.conviva.sdk.plugin

import com.android.build.api.transform.Status
import com.android.build.gradle.AppExtension
import com.conviva.sdk.plugin.asm.Listener
import com.conviva.sdk.plugin.asm.Network
import com.conviva.sdk.plugin.example.Input
import com.conviva.sdk.plugin.example.androidProject
import com.conviva.sdk.plugin.example.convivaTransform
import com.conviva.sdk.plugin.example.invocation
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Type
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.SimpleRemapper

/** Its return merges a [Listener] with itself, so computing its frames looks both classes up. */
class Pick {
    /**
     * The jar holds this class renamed to lib/Pick, a name that exists only among the transform's
     * inputs. Computing its frames therefore needs the inputs on the instrumenter's class path.
     */
    fun pick(listener: Boolean): Any = if (listener) Listener() else this
}

class ConvivaPluginTest {
    @TempDir
    lateinit var tmp: File

    private val listener = bytes(Listener::class.java)
    private val network = bytes(Network::class.java)
    /**
     * This is lazy because JUnit sets tmp only after the instance is built, and reading it in an
     * initializer would throw.
     */
    private val output by lazy { File(tmp, "out") }

    /**
     * The resource name is resolved in the class's own package folder and gives the class as
     * compiled, without instrumentation.
     */
    private fun bytes(type: Class<*>) = type.getResourceAsStream(type.simpleName + ".class")!!.readBytes()

    /** [type] under a name that only the transform's inputs hold. */
    private fun renamed(type: Class<*>, name: String) = ClassWriter(0).also {
        // ClassWriter(0) computes no frames. It copies the class with only its own name and the
        // references to it changed.
        ClassReader(bytes(type)).accept(ClassRemapper(it, SimpleRemapper(Type.getInternalName(type), name)), 0)
    }.toByteArray()

    /**
     * ISO-8859-1 turns each byte into one char, so the tracker's internal name in the constant
     * pool shows up as a plain substring.
     */
    private fun tracked(bytes: ByteArray) = "com/conviva/instrumentation/tracker" in String(bytes, Charsets.ISO_8859_1)

    /**
     * The folder is always named classes, so its output lands in out/classes.
     */
    private fun folder(vararg files: Pair<String, ByteArray>) = File(tmp, "classes").apply {
        files.forEach { (path, bytes) -> File(this, path).apply { parentFile.mkdirs() }.writeBytes(bytes) }
    }

    private fun jar(vararg entries: Pair<String, ByteArray>) = File(tmp, "lib.jar").apply {
        ZipOutputStream(outputStream()).use { zip ->
            entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes) }
        }
    }

    private fun entries(jar: File) = ZipFile(jar).use { zip ->
        zip.entries().asSequence().associate { it.name to zip.getInputStream(it).readBytes() }
    }

    /**
     * Every call builds a new project, so settings never carry over. The output folder stays the
     * same, so an incremental run sees the previous run's output.
     */
    private fun transform(settings: List<String>, jars: List<Input>, dirs: List<Input>, incremental: Boolean = false) =
        convivaTransform(androidProject(settings)).transform(invocation(output, jars, dirs, incremental))

    @Test
    fun `applying the plugin by its id adds the conviva block and registers the transform`() {
        val project = androidProject(emptyList())
        assertTrue(project.extensions.getByName("conviva") is ConvivaExtension)
        assertEquals(listOf(ConvivaTransform::class.java), (project.extensions.getByName("android") as AppExtension).transforms.map { it.javaClass })
    }

    @Test
    fun `a full run instruments the app and library classes and copies excluded classes and resources`() {
        val classes = folder("app/Listener.class" to listener, "app/strings.txt" to "hi".toByteArray())
        val lib = jar(
            "androidx/core/Listener.class" to listener, "lib/Network.class" to network, "lib/Pick.class" to renamed(Pick::class.java, "lib/Pick"),
            "META-INF/notes.txt" to "notes".toByteArray()
        )
        // A leftover output that a full run must delete.
        File(output, "stale.jar").apply { parentFile.mkdirs() }.writeText("stale")
        transform(emptyList(), listOf(Input(lib)), listOf(Input(classes)))

        assertTrue(tracked(File(output, "classes/app/Listener.class").readBytes()))
        assertEquals("hi", File(output, "classes/app/strings.txt").readText())
        val libOut = entries(File(output, "lib.jar"))
        // androidx/core/Listener.class comes out unchanged, so the default exclusions cover it,
        // while lib/Network.class is instrumented.
        assertArrayEquals(listener, libOut["androidx/core/Listener.class"])
        assertTrue(tracked(libOut["lib/Network.class"]!!))
        assertEquals("notes", String(libOut["META-INF/notes.txt"]!!))
        assertFalse(File(output, "stale.jar").exists())
        // Reads Linux's /proc to check that no open file descriptor still points at the input jar.
        assertFalse(File("/proc/self/fd").listFiles()!!.any { it.canonicalFile == lib.canonicalFile }, "the run leaves the library open")
    }

    @Test
    fun `an incremental run rewrites a changed file, deletes a removed one and leaves an unchanged jar alone`() {
        val classes = folder("app/A.class" to listener, "app/B.class" to network)
        val lib = jar("lib/Network.class" to network)
        transform(emptyList(), listOf(Input(lib)), listOf(Input(classes)))
        // Overwriting the earlier output means the file is tracked again only if the run rewrote
        // it.
        val changed = File(output, "classes/app/A.class").apply { writeText("old") }
        val removed = File(classes, "app/B.class").apply { delete() }
        val libOut = File(output, "lib.jar").apply { writeText("kept") }

        transform(
            emptyList(),
            listOf(Input(lib, Status.NOTCHANGED)),
            listOf(Input(classes, changedFiles = mapOf(File(classes, "app/A.class") to Status.CHANGED, removed to Status.REMOVED))),
            incremental = true
        )
        assertTrue(tracked(changed.readBytes()))
        assertFalse(File(output, "classes/app/B.class").exists())
        assertEquals("kept", libOut.readText())
    }

    @Test
    fun `included default patterns are instrumented and excluded app packages are not`() {
        val classes = folder("com/datadog/Listener.class" to listener, "app/Listener.class" to listener)
        // includePackages lifts one default exclusion by its exact pattern, and excludePackages
        // adds app/.* and other/.* to the exclusions.
        transform(listOf("includePackages=com/datadog/.*", "excludePackages=app/.*,other/.*"), emptyList(), listOf(Input(classes)))
        assertTrue(tracked(File(output, "classes/com/datadog/Listener.class").readBytes()))
        assertArrayEquals(listener, File(output, "classes/app/Listener.class").readBytes())
    }
}
