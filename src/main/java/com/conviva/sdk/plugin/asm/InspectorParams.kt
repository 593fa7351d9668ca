/*
 * Gradle inputs for the Android instrumentation step; because each is @Input, changing any value
 * reruns the transform.
 */
package com.conviva.sdk.plugin.asm

import com.android.build.api.instrumentation.InstrumentationParameters
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.jetbrains.annotations.Nullable

abstract class InspectorParams : InstrumentationParameters {

    @get:Input
    var logVisits = true

    @get:Input
    var logInstrumentation = true

    @get:Input
    var networkTracking = true

    @get:Input
    var clickTracking = true

    @get:Input
    @field:Optional
    @get:Nullable
    var excludePackages: ArrayList<String>? = null

    @field:Optional
    @get:Nullable
    @get:Input
    var includePackages: ArrayList<String>? = null

    /**
     * Bumping this number changes the inputs and forces re-instrumentation without changing any
     * other setting.
     */
    @get:Input
    var invalidate: Long = 0
}
