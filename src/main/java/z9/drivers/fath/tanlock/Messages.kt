/*
 * Looks up localized strings from one message bundle through a shared MultiLocaleMessages; callers
 * either give a locale, which may be null, or use the default-locale lookup.
 */
package z9.drivers.fath.tanlock

import java.util.Locale

import z9.presentation.MultiLocaleMessages

object Messages {
    private const val BUNDLE_NAME = "z9.drivers.fath.tanlock.messages"

    private val multiLocaleMessages = MultiLocaleMessages(BUNDLE_NAME, Messages::class.java)

    fun getString(key: String): String {
        return multiLocaleMessages.getString_DefaultLocale(key)
    }

    fun getString(locale: Locale?, key: String): String {
        return multiLocaleMessages.getString(locale, key)
    }

    fun hasString(locale: Locale?, key: String): Boolean {
        return multiLocaleMessages.hasString(locale, key)
    }
}
