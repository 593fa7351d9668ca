/*
 * doIt asks the output provider where each jar and folder goes and sends every write through one
 * status switch. Jar entries and folder files pass the same path and exclusion check before
 * reaching the single instrumenter that the whole run shares.
 */
package com.conviva.sdk.plugin

import com.android.build.api.transform.Format
import com.android.build.api.transform.Status
import com.conviva.sdk.plugin.asm.ClassInstrumenter
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Writes every input of one transform run to its output, passing each class that no exclusion
 * matches through [ClassInstrumenter]. An incremental run writes only what was added or changed,
 * and deletes the outputs of what was removed. The run closes the instrumenter when it ends.
 */
class ConvivaTransformImpl(private val config: TransformConfig) {

    private val invocation = config.transformInvocation
    private val outputProvider = invocation.outputProvider
    /**
     * The class path holds file URLs for the boot class path and every jar and folder of the
     * inputs and referenced inputs, so classes that exist only in this run can be looked up.
     */
    private val instrumenter = ClassInstrumenter(
        InstrumentationConfig(
            pluginConfig = config.conviva,
            runtimeClasspath = (config.bootClassPath +
                    (invocation.inputs + invocation.referencedInputs).flatMap { input ->
                        input.jarInputs.map { it.file } + input.directoryInputs.map { it.file }
                    }).map { it.toURI().toURL() }
        )
    )

    fun doIt() = instrumenter.use {
        // A full run clears the output first, so outputs of inputs that are gone do not survive.
        if (!invocation.isIncremental) {
            outputProvider.deleteAll()
        }
        invocation.inputs.forEach { input ->
            input.jarInputs.forEach { jar ->
                val output = outputProvider.getContentLocation(jar.name, jar.contentTypes, jar.scopes, Format.JAR)
                // A full run treats every jar as ADDED, whatever its own status. An incremental
                // run follows the jar's status, so a NOTCHANGED jar keeps its earlier output.
                write(if (invocation.isIncremental) jar.status else Status.ADDED, output) {
                    transformJar(jar.file, output)
                }
            }
            input.directoryInputs.forEach { dir ->
                val output = outputProvider.getContentLocation(dir.name, dir.contentTypes, dir.scopes, Format.DIRECTORY)
                // A full run marks every regular file in the folder ADDED. An incremental run sees
                // only the files the invocation reports.
                val files = if (invocation.isIncremental) dir.changedFiles
                else dir.file.walk().filter { it.isFile }.associateWith { Status.ADDED }
                files.forEach { (file, status) ->
                    val path = file.relativeTo(dir.file).invariantSeparatorsPath
                    val target = File(output, path)
                    write(status, target) {
                        target.writeBytes(transform(path, file.readBytes()))
                    }
                }
            }
        }
    }

    private fun write(status: Status, output: File, writeOutput: () -> Unit) {
        when (status) {
            Status.NOTCHANGED -> Unit
            // This deletes the output file itself, whether that is a whole output jar or a single
            // class.
            Status.REMOVED -> output.delete()
            Status.ADDED, Status.CHANGED -> {
                output.parentFile.mkdirs()
                writeOutput()
            }
        }
    }

    /**
     * Regex.matches needs the whole path to match. The pattern app/.* skips app/Listener.class but
     * not com/app/Listener.class. Files that are not classes always pass through unchanged.
     */
    private fun transform(path: String, bytes: ByteArray): ByteArray =
        if (path.endsWith(".class") && config.exclusions.none { it.matches(path) }) {
            instrumenter.instrument(bytes)
        } else {
            bytes
        }

    /**
     * Only each entry's name is carried over, in the same order. Directory entries get no data,
     * and both streams close even if the copy fails.
     */
    private fun transformJar(input: File, output: File) {
        ZipInputStream(input.inputStream().buffered()).use { zipIn ->
            ZipOutputStream(output.outputStream().buffered()).use { zipOut ->
                generateSequence { zipIn.nextEntry }.forEach { entry ->
                    zipOut.putNextEntry(ZipEntry(entry.name))
                    if (!entry.isDirectory) {
                        zipOut.write(transform(entry.name, zipIn.readBytes()))
                    }
                    zipOut.closeEntry()
                }
            }
        }
    }
}
