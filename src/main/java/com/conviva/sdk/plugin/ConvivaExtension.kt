/*
 * Holds the settings of the `conviva` block. ConvivaPlugin creates it, and the transform reads it
 * through TransformConfig and InstrumentationConfig.
 */
package com.conviva.sdk.plugin

/**
 * The `conviva { }` block of an app's build script. Package patterns are regular expressions over
 * class paths such as `com/example/.*`.
 */
open class ConvivaExtension {
    /** Default exclusions to lift; a pattern is lifted only when named exactly. */
    var includePackages: List<String>? = null

    /** Packages to skip besides the default exclusions. */
    var excludePackages: List<String>? = null

    /**
     * All four switches start on. The tests show that setting clickTracking or networkTracking to
     * false leaves the click or network calls unhooked.
     */
    var logVisits = true
    var logInstrumentation = true
    var networkTracking = true
    var clickTracking = true

    override fun toString() =
        "ConvivaExtension(includePackages=$includePackages, excludePackages=$excludePackages, " +
            "logVisits=$logVisits, logInstrumentation=$logInstrumentation, " +
            "networkTracking=$networkTracking, clickTracking=$clickTracking)"
}
