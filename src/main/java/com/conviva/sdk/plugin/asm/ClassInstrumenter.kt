/*
 * Rewrites one compiled class: the bytes pass through a ClassReader, then InstrumentationVisitor,
 * then a ClassWriter that recomputes stack sizes and frames, and the new bytes are returned. A
 * URLClassLoader over the runtime classpath lets frame computation resolve common superclasses, so
 * close it only after the last instrument call.
 */
package com.conviva.sdk.plugin.asm

import com.conviva.sdk.plugin.InstrumentationConfig
import java.io.Closeable
import java.net.URLClassLoader
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter

class ClassInstrumenter(
    private val config: InstrumentationConfig
) : Closeable {
    private val cl: URLClassLoader = URLClassLoader(config.runtimeClasspath.toTypedArray())

    fun instrument(input: ByteArray): ByteArray {
        val cr = ClassReader(input)
        // Frames are recomputed because injected code invalidates the originals; SKIP_FRAMES below
        // drops them on read.
        val cw = object : ClassWriter(ClassWriter.COMPUTE_MAXS or ClassWriter.COMPUTE_FRAMES) {
            override fun getClassLoader(): ClassLoader {
                return cl
            }

            // Types that cannot be loaded fall back to Object; for example, ArrayList and
            // LinkedList walk up from ArrayList to AbstractList.
            override fun getCommonSuperClass(type1: String, type2: String): String {
                var c: Class<*>
                var d: Class<*>
                try {
                    c = Class.forName(type1.replace('/', '.'), false, cl)
                    d = Class.forName(type2.replace('/', '.'), false, cl)
                } catch (e: Throwable) {
                    return "java/lang/Object"
                }
                return if (c.isAssignableFrom(d)) {
                    type1
                } else if (d.isAssignableFrom(c)) {
                    type2
                } else if (c.isInterface || d.isInterface) {
                    "java/lang/Object"
                } else {
                    // At worst this ends at Object, which is assignable from any class.
                    do {
                        c = c.superclass
                    } while (!c.isAssignableFrom(d))
                    c.name.replace('.', '/')
                }
            }
        }
        val cv = InstrumentationVisitor(cw, config)
        cr.accept(cv, ClassReader.SKIP_FRAMES)
        return cw.toByteArray()
    }

    /** Closes the loader and the jars it opened. */
    override fun close() = cl.close()
}
