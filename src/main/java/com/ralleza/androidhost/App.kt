/*
 * Hands the application context to StorageHelper.init once the app process starts.
 */
package com.ralleza.androidhost

import android.app.Application
import com.ralleza.androidhost.base.storage.StorageHelper

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        StorageHelper.init(this)
    }
}
