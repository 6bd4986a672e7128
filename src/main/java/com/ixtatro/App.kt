/*
 * Initialises storage first, then Firebase, then Adjust and the conversion sender, each handed
 * eventBus.
 */
package com.ixtatro

import android.app.Application

open class App : Application() {

    override fun onCreate() {
        super.onCreate()
        saver.init(this)
        firebaseAgent.init(this)
        adjustAgent.init(this, eventBus)
        googleConversion.init(this, eventBus)
    }

}
