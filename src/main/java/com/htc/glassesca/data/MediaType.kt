/*
 * Kinds of streamed media, each paired with a string value.
 */
package com.htc.glassesca.data

enum class MediaType(val value: String) {
    AUDIO("Audio"),
    VIDEO("Video")
}
