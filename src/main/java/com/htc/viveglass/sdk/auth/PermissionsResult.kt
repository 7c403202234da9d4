package com.htc.viveglass.sdk.auth

/**
 * Gson model of the host app's RESULT_PERMISSIONS extra, e.g. {"camera":true,"microphone":false}.
 */
data class PermissionsResult(
    val camera: Boolean? = null,
    val microphone: Boolean? = null
)
