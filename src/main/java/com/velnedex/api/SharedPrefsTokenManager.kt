/*
 * Keeps the auth token in memory. It loads the token once from AppPreferences under the "auth" key
 * at construction and writes every save or clear through to that key, so getToken never reads
 * storage again.
 */
package com.velnedex.api

import app.bridge.AppLogger
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import lorvelio.secure.AppPreferences

class SharedPrefsTokenManager : ServiceGenerator.TokenManager {
    private val log: Logger by lazy { LoggerFactory.getLogger(SharedPrefsTokenManager::class.java) }
    private var token: String? = null

    init {
        token = AppPreferences.getString("auth", null, true);
    }

    override fun getToken(): String? {
        return token
    }

    open fun saveToken(token: String?) {
        this.token = token
        AppLogger.logDebug("SharedPrefs", log, "saving token")
        AppPreferences.putString("auth", token, true)
    }

    override fun clearToken() {
        token = null
        AppPreferences.removeKey("auth", true)
        AppLogger.logDebug("SharedPrefs", log, "token cleared")
    }

    /**
     * True only while a token is held, so saveToken(null) also makes it false.
     */
    override fun hasToken(): Boolean {
        return getToken() != null
    }
}
