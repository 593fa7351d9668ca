package com.conviva.sdk.plugin

import java.net.URL

/**
 * What the bytecode visitors read: the plugin's settings, and the class path (boot class path,
 * inputs and referenced inputs) over which stack map frames are computed.
 */
class InstrumentationConfig(
    val pluginConfig: ConvivaExtension,
    val runtimeClasspath: List<URL>
)
