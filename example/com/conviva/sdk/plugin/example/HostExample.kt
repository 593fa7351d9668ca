// Host example: does what an Android app's Gradle build does with this plugin, in-process. It makes
// an app project with Gradle's ProjectBuilder over the Android SDK stand-in in stubs/android-sdk,
// applies the Android application plugin and this plugin, sets the `conviva` block, and hands the
// registered ConvivaTransform an invocation over the class folders and jars it is given.
//
// Arguments: [name=value ...] OUTPUT_DIR INPUT...   (a list setting is comma-separated)
package com.conviva.sdk.plugin.example

import android.view.View
import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.SecondaryInput
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.AppExtension
import com.conviva.sdk.plugin.ConvivaExtension
import com.conviva.sdk.plugin.ConvivaTransform
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

/** A jar or a class folder handed to the transform; [status] and [changedFiles] matter to incremental runs. */
class Input(
    private val file: File,
    private val status: Status = Status.ADDED,
    private val changedFiles: Map<File, Status> = emptyMap()
) : JarInput, DirectoryInput {
    override fun getName(): String = file.nameWithoutExtension
    override fun getFile() = file
    override fun getContentTypes() = setOf<QualifiedContent.ContentType>(QualifiedContent.DefaultContentType.CLASSES)
    override fun getScopes() = mutableSetOf<QualifiedContent.Scope>(QualifiedContent.Scope.PROJECT)
    override fun getStatus() = status
    override fun getChangedFiles() = changedFiles
}

/** An app project with the Android application plugin and this plugin applied, and its `conviva` block set. */
fun androidProject(settings: List<String>): Project {
    val dir = Files.createTempDirectory("app").toFile()
    val sdk = File(dir, "sdk")
    File("stubs/android-sdk").copyRecursively(sdk)
    Files.createSymbolicLink(
        File(sdk, "platforms/android-33/android.jar").toPath(),
        File(View::class.java.protectionDomain.codeSource.location.toURI()).toPath()
    )
    File(dir, "local.properties").writeText("sdk.dir=${sdk.absolutePath}\n")
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    project.pluginManager.apply("com.android.application")
    project.pluginManager.apply("com.conviva.sdk.plugin")
    (project.extensions.getByName("android") as AppExtension).compileSdkVersion(33)
    val conviva = project.extensions.getByType(ConvivaExtension::class.java)
    settings.map { it.split("=", limit = 2) }.forEach { (name, value) ->
        val setter = ConvivaExtension::class.java.methods.single { it.name == "set" + name.replaceFirstChar(Char::uppercase) }
        setter.invoke(conviva, if (setter.parameterTypes[0] == List::class.java) value.split(",") else value.toBoolean())
    }
    return project
}

fun convivaTransform(project: Project) =
    (project.extensions.getByName("android") as AppExtension).transforms.filterIsInstance<ConvivaTransform>().single()

/** What the Android plugin hands a transform: the inputs, and an output place for each of them. */
fun invocation(output: File, jars: List<JarInput>, dirs: List<DirectoryInput>, incremental: Boolean = false) =
    object : TransformInvocation {
        override fun getContext(): Context? = null
        override fun getInputs() = listOf(object : TransformInput {
            override fun getJarInputs() = jars
            override fun getDirectoryInputs() = dirs
        })
        override fun getReferencedInputs() = emptyList<TransformInput>()
        override fun getSecondaryInputs() = emptyList<SecondaryInput>()
        override fun isIncremental() = incremental
        override fun getOutputProvider() = object : TransformOutputProvider {
            override fun deleteAll() {
                output.deleteRecursively()
            }

            override fun getContentLocation(
                name: String,
                types: Set<QualifiedContent.ContentType>,
                scopes: MutableSet<in QualifiedContent.Scope>,
                format: Format
            ) = File(output, if (format == Format.JAR) "$name.jar" else name)
        }
    }

fun main(args: Array<String>) {
    val (settings, paths) = args.partition { '=' in it }
    val project = androidProject(settings)
    val inputs = paths.drop(1).map { Input(File(it)) }
    val (jars, dirs) = inputs.partition { it.file.isFile }
    val invocation = invocation(File(paths.first()), jars, dirs)
    convivaTransform(project).transform(invocation)
    inputs.forEach {
        val format = if (it.file.isFile) Format.JAR else Format.DIRECTORY
        println("${it.file} -> ${invocation.outputProvider.getContentLocation(it.name, it.contentTypes, it.scopes, format)}")
    }
    // ProjectBuilder leaves a non-daemon thread running.
    exitProcess(0)
}
