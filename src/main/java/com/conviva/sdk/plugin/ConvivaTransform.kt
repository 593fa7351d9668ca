/*
 * Declares an Android build transform over compiled classes from this project, its subprojects and
 * external libraries. Each run reads the Conviva extension, or a default one if none is
 * registered, and adjusts the shared exclusion list. It then passes the invocation, boot
 * classpath, config and compiled patterns to ConvivaTransformImpl and logs the elapsed time.
 */
package com.conviva.sdk.plugin

import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.AppExtension
import org.gradle.api.Project
import org.gradle.api.logging.Logging

class ConvivaTransform(private val project: Project) : Transform() {

    private val logger = Logging.getLogger(this.javaClass)
    private val typeClasses = setOf(QualifiedContent.DefaultContentType.CLASSES)
    private val scopes = setOf(
        QualifiedContent.Scope.PROJECT,
        QualifiedContent.Scope.SUB_PROJECTS,
        QualifiedContent.Scope.EXTERNAL_LIBRARIES,
    )

    override fun getName() = this::class.java.simpleName

    override fun getInputTypes(): Set<QualifiedContent.ContentType> = typeClasses

    override fun getScopes(): MutableSet<in QualifiedContent.Scope> = scopes.toMutableSet()

    override fun isIncremental(): Boolean = true


    // Package patterns (regular expressions) skipped by the transform unless explicitly included
    private val DEFAULT_EXCLUDES = mutableListOf(
        "com/conviva/.*",
        "com/newrelic/.*",
        "com/google/firebase/.*",
        "android/.*",
        "kotlin/.*",
        "kotlinx/.*",
        "^androidx/(?!navigation|media3|fragment|compose(?:/|\$)).*\$",
        "io/sentry/.*",
        "com/heapanalytics/.*",
        "com/datadog/.*",
    )

    override fun transform(transformInvocation: TransformInvocation) {
        val begin = System.currentTimeMillis()
        val config = project.extensions.findByType(ConvivaExtension::class.java) ?: ConvivaExtension()
        logger.debug("Conviva config = $config")

        // The cast throws if no extension named android exists or it is not an AppExtension.
        val androidExtension = project.extensions.findByName("android") as AppExtension
        // removeAll drops only entries equal to an included string, so an include must repeat a
        // pattern verbatim, e.g. "io/sentry/.*", to lift it. Removal runs before addition, so a
        // pattern given in both lists stays excluded. The list is a field, so these edits carry
        // into later runs of this instance.
        config.includePackages?.let { included ->
            DEFAULT_EXCLUDES.removeAll(included)
        }
        config.excludePackages?.let { excluded ->
            DEFAULT_EXCLUDES.addAll(excluded)
        }
        // With the androidx pattern, "androidx/core/View" matches while
        // "androidx/fragment/app/Fragment" does not.
        ConvivaTransformImpl(
            TransformConfig(
                transformInvocation = transformInvocation,
                bootClassPath = androidExtension.bootClasspath,
                conviva = config,
                exclusions = DEFAULT_EXCLUDES.map { Regex(it) }
            )
        ).doIt()
        val end = System.currentTimeMillis()
        logger.debug("Transform took ${end - begin}ms")
    }
}
