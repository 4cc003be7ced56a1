/*
 * Process-wide singleton holding the current username. It stays null until set, and the push
 * service builds its topic from it.
 */
package com.taltalia.qvfun.publico.entity

class AppInfo private constructor() {

    companion object {
        private val INSTANCE = AppInfo()

        fun getInstance() = INSTANCE
    }

    private var username: String? = null

    fun getUsername() = username

    fun setUsername(username: String?) {
        this.username = username
    }
}
