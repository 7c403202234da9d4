package com.htc.glassesca.mock

/**
 * The glasses report overheat as an index into these entries.
 */
enum class OverheatState {
    NORMAL,
    OVERHEAT,
}
