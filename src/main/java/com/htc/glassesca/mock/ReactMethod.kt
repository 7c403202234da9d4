package com.htc.glassesca.mock

/**
 * Marks a module method that the JS side may call (React Native stand-in).
 */
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
