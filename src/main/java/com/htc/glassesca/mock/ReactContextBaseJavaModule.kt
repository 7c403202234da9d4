package com.htc.glassesca.mock

/**
 * Stand-in for the React Native module base class: a native module with a name.
 */
abstract class ReactContextBaseJavaModule {
    abstract val name: String
}
