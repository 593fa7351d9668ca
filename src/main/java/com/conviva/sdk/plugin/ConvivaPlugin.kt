/*
 * Adds the settings block and registers a ConvivaTransform over this project with the Android
 * plugin.
 */
package com.conviva.sdk.plugin

import com.android.build.gradle.AppExtension
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Applied after `com.android.application`: adds the `conviva { }` block and registers the
 * bytecode transform with the Android plugin.
 */
class ConvivaPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.extensions.create("conviva", ConvivaExtension::class.java)
        // getByType throws unless the Android application plugin was applied first.
        project.extensions.getByType(AppExtension::class.java).registerTransform(ConvivaTransform(project))
    }
}
