/*
 * Maps each user email to one project id in a concurrent map, held by a single service instance
 * reached through getInstance. The no-argument get and clear resolve the email of whoever is
 * logged in when called, while the email-taking overloads and set work on any key.
 */
package com.android.studio.ml.bot.ui.onboarding

import com.android.studio.ml.Authenticator
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap

/** Keeps project ids in memory, keyed by the user's email. */
@Service
class InMemoryProjectIdCache {
    private val cache = ConcurrentHashMap<String, String>()

    /**
     * Returns null either when no user is logged in or when that user's email has no stored id, so
     * callers cannot tell the two cases apart.
     */
    fun get(): String? {
        val email = Authenticator.current().getLoggedInUser()?.email ?: return null
        return cache[email]
    }

    fun get(email: String): String? = cache[email]

    fun set(email: String, projectId: String) {
        cache[email] = projectId
    }

    fun clear() {
        val email = Authenticator.current().getLoggedInUser()?.email ?: return
        cache.remove(email)
    }

    fun clearAll() {
        cache.clear()
    }

    companion object {
        @JvmStatic
        fun getInstance(): InMemoryProjectIdCache = service()
    }
}
