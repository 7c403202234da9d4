package com.htc.glassesca.mock

inline fun <reified T : Enum<T>> isValueInEnum(value: String): Boolean {
    return enumValues<T>().any {
        // Exact match on the lowercased name, so value must already be lowercase.
        it.name.lowercase() == value
    }
}
