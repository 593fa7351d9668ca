package com.conviva.sdk.plugin

import com.android.build.api.transform.TransformInvocation
import java.io.File

/** One run of the transform: its invocation, the Android boot class path and the settings. */
class TransformConfig(
    val transformInvocation: TransformInvocation,
    val bootClassPath: List<File>,
    val conviva: ConvivaExtension,
    /** Classes whose path (such as `androidx/core/View.class`) matches one are copied unchanged. */
    val exclusions: List<Regex>
)
