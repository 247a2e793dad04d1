package com.github.kr328.clash.common

import android.app.Application

/**
 * Reading application before MainApplication.onCreate assigns it throws
 * UninitializedPropertyAccessException.
 */
object Global {
    /** Set by the app's own Application subclass as it is created. */
    lateinit var application: Application
}
