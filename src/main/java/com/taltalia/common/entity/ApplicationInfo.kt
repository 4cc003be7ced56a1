/*
 * Immutable build and mode facts, all fixed at construction.
 */
package com.taltalia.common.entity

class ApplicationInfo(
    val isDebug: Boolean,
    val applicationId: String,
    val buildTime: Long,
    val isAppDebugMode: Boolean,
    val versionCode: Int,
    val versionName: String
)
