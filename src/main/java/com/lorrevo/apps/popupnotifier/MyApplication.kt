/*
 * Keeps the process-wide application object reachable through instance and, at startup, wraps the
 * existing default uncaught-exception handler in CrashGuardHandler.
 */
package com.lorrevo.apps.popupnotifier

import android.app.Application
import android.content.Context

import app.popup.CrashGuardHandler

class MyApplication : Application() {

    companion object {
        lateinit var instance: MyApplication
    }

    override fun onCreate() {
        super.onCreate()
        Thread.setDefaultUncaughtExceptionHandler(CrashGuardHandler(Thread.getDefaultUncaughtExceptionHandler()!!))
        instance = this
    }

    fun getContext(): Context = this
}
