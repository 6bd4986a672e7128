/*
 * Callbacks for a user id, conversion setup and first-open replies.
 */
package com.ixtatro

interface IEventDispatcher {

    fun onUserIdAvailable(uid: String)

    fun onGoogleConversionInited()

    fun onGoogleConversionFirstOpenEventSent(attributed: Boolean, response: String)

}
