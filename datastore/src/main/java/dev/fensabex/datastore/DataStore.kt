package dev.fensabex.datastore

import dev.fensabex.datastore.ratelimiter.RateLimitPolicy
import dev.fensabex.datastore.retry.RetryPolicy

/** Fetches the item stored under a key. */
interface Fetcher<K, I> {
    suspend fun fetch(key: K): FetcherResult<out I>
}

/** Sends an item to be stored under a key. */
interface Sender<K, I> {
    suspend fun send(key: K, entity: I): FetcherResult<out I>
}

/** A [Fetcher] that also creates, updates and deletes items. */
interface CrudFetcher<K, I> : Fetcher<K, I> {
    val rateLimitPolicy: RateLimitPolicy
    val retryPolicy: RetryPolicy

    suspend fun create(key: K, entity: I): FetcherResult<I>?
    suspend fun update(key: K, entity: I): FetcherResult<I>?
    suspend fun delete(key: K, entity: I): FetcherResult<I>?
}

/** The outcome of a fetch or a send: the item, success without one, or an error. */
sealed class FetcherResult<T> {
    data class Data<T>(val value: T) : FetcherResult<T>()
    data class Success<T>(val success: Boolean) : FetcherResult<T>()
    data class Error<T>(val error: Throwable) : FetcherResult<T>()
}

/** Provides the services that fetchers and senders call; the library's caller hands it in. */
interface FetcherServiceProvider {
    fun <S> get(serviceClass: Class<S>): S
}
