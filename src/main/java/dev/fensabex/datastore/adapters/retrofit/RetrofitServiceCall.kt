package dev.fensabex.datastore.adapters.retrofit

import dev.fensabex.datastore.FetcherResult
import dev.fensabex.datastore.FetcherServiceProvider
import kotlinx.coroutines.CancellationException

/** The base of [RetrofitFetcher] and [RetrofitSender]: the provider's [service] and [retrofitFetch]. */
abstract class RetrofitServiceCall<K, I, S>(serviceClass: Class<S>, serviceProvider: FetcherServiceProvider) {

    val service: S = serviceProvider.get(serviceClass)

    /** Returns the call's result, or [FetcherResult.Error] of what it throws; cancellation passes through. */
    suspend fun retrofitFetch(call: suspend () -> FetcherResult<out I>): FetcherResult<out I> = try {
        call()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        FetcherResult.Error(e)
    }
}
