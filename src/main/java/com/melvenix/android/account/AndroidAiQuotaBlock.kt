package com.melvenix.android.account

/**
 * Blocks viewing after the AI allowance was denied, for the account scope that was denied. Another
 * scope (sign-in, sign-out, a plan change) lifts it, and it lapses by itself so that a quota that
 * has reset is found again. Main thread only.
 */
class AndroidAiQuotaBlock {
    private var scope = "anonymous"
    private var blockedUntilMs = 0L

    fun onAccount(scope: String, nowMs: Long): Boolean {
        if (scope != this.scope) {
            this.scope = scope
            blockedUntilMs = 0L
        }
        return blocked(nowMs)
    }

    fun denied(nowMs: Long) { blockedUntilMs = nowMs + BLOCK_MS }

    fun blocked(nowMs: Long): Boolean = nowMs < blockedUntilMs

    companion object {
        /** How long a denial blocks before the allowance is asked again. */
        const val BLOCK_MS = 15 * 60 * 1000L
    }
}
