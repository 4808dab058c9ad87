/*
 * Adapts a Retrofit service interface of type S into a Sender. Subclasses implement send(key,
 * entity, service), and send(key, entity) runs that call inside retrofitFetch, wrapping the
 * returned item as FetcherResult.Data. The companion has two lambda-based builders: of, which
 * keeps the item the service returns, and noResult, for calls that return nothing.
 */
package dev.fensabex.datastore.adapters.retrofit

import dev.fensabex.datastore.FetcherResult
import dev.fensabex.datastore.FetcherServiceProvider
import dev.fensabex.datastore.Sender

/**
 * A sender that is backed by a Retrofit api.
 */
abstract class RetrofitSender<K, I, S> (
    serviceClass: Class<S>,
    serviceProvider: FetcherServiceProvider
) : RetrofitServiceCall<K, I, S>(
    serviceClass,
    serviceProvider
), Sender<K, I> {

    /**
     * Makes the request; the value it returns, not the entity passed in, becomes the Data payload.
     */
    abstract suspend fun send(key: K, entity: I, service: S): I

    override suspend fun send(key: K, entity: I): FetcherResult<out I> {
        return retrofitFetch {
            FetcherResult.Data(send(key, entity, service))
        }
    }

    companion object {

        /**
         * Create a simple Sender that calls a retrofit service and returns its result.
         */
        inline fun <K, I, reified S> of(
            serviceProvider: FetcherServiceProvider,
            noinline send: suspend (K, I, S) -> I
        ): Sender<K, I> {
            // Unlike RetrofitFetcher.of, this returns the sender as it is, with no joining, rate
            // limiting or retry wrappers.
            return object : RetrofitSender<K, I, S> (
                serviceClass = S::class.java,
                serviceProvider = serviceProvider
            ) {
                override suspend fun send(key: K, entity: I, service: S): I {
                    return send(key, entity, service)
                }
            }
        }

        inline fun <K, I, reified S> noResult(
            serviceProvider: FetcherServiceProvider,
            noinline send: suspend (K, I, S) -> Unit
        ): Sender<K, I> {
            return object : RetrofitSender<K, I, S> (
                serviceClass = S::class.java,
                serviceProvider = serviceProvider
            ) {

                /**
                 * Only here to satisfy the abstract member; it returns the entity unchanged.
                 */
                override suspend fun send(key: K, entity: I, service: S): I = entity

                /**
                 * Overridden so the result is FetcherResult.Success(true) instead of Data. The
                 * return value of the three-argument call is discarded, so callers get no item
                 * back.
                 */
                override suspend fun send(key: K, entity: I): FetcherResult<out I> {
                    return retrofitFetch {
                        send(key, entity, service)
                        FetcherResult.Success(true)
                    }
                }
            }
        }
    }
}
