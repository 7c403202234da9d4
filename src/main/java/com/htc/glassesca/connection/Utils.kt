package com.htc.glassesca.connection

/**
 * Values sent in command metadata; Gson writes them by name.
 */
object Utils {
    enum class ErrorCode {
        READY,
        AI_RES_RECEIVED,
        AI_RES_PLAYED,
    }

    /** Where a translated file comes from. No source is used yet. */
    enum class FileSource {
        ;
    }
}
