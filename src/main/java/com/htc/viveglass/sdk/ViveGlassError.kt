package com.htc.viveglass.sdk

/**
 * Errors of the host-app handshake and permission requests (see auth.AuthManager).
 */
sealed class ViveGlassError(message: String, cause: Throwable? = null) : Exception(message, cause) {

    class GlassesPermissionDeniedException(message: String, cause: Throwable? = null) :
        ViveGlassError(message, cause)

    class GeneralErrorException(message: String) : ViveGlassError(message)

    /** The host app does not know this app. */
    class UnRegisteredAppException : ViveGlassError("app is not registered")

    /** The glasses' ROM is too old for this SDK. */
    class UnsupportedROMVersionException : ViveGlassError("unsupported ROM version")
}
