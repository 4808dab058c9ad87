package dev.fensabex.datastore.ratelimiter

import kotlin.time.Duration

/** How often a key may be fetched: [FixedWindowPolicy] lets `limit` fetches pass in each window of `duration`. */
sealed class RateLimitPolicy {
    data class FixedWindowPolicy(val duration: Duration, val limit: Int = 1) : RateLimitPolicy()
}
