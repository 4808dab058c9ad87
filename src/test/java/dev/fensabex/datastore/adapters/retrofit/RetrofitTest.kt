/*
 * Tests the Retrofit adapters against the in-memory notes server. Each test checks the notes it
 * sends and fetches, and also server.requestCount, which counts every request the server received.
 * That count shows how many calls got past rate limiting, joining and retrying.
 */
package dev.fensabex.datastore.adapters.retrofit

import dev.fensabex.datastore.*
import dev.fensabex.datastore.ratelimiter.RateLimitPolicy.FixedWindowPolicy
import dev.fensabex.datastore.retry.RetryPolicy
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class RetrofitTest {
    private val server = startNotesServer()
    private val provider = serviceProvider(server)
    private val hi = FetcherResult.Data("hi")

    /**
     * By default a fetcher allows three fetches per key in each five-second window and does not
     * retry.
     */
    private fun fetcher(limit: FixedWindowPolicy = FixedWindowPolicy(5.seconds, 3), retry: RetryPolicy = RetryPolicy.DoNotRetry) =
        RetrofitFetcher.of<String, String, NoteService>(provider, limit, retry) { id, service -> service.get(id) }

    private suspend fun send() =
        RetrofitSender.of<String, String, NoteService>(provider) { id, note, service -> service.put(id, note) }.send("a", "hi")

    @Test
    fun sendAndFetch() = runBlocking<Unit> {
        assertEquals(hi, send())
        assertEquals(hi, fetcher().fetch("a"))
    }

    @Test
    fun sendWithNoResult() = runBlocking {
        val sender = RetrofitSender.noResult<String, String, NoteService>(provider) { id, note, service -> service.put(id, note) }
        assertEquals(FetcherResult.Success(true), sender.send("a", "hi"))
        assertEquals(hi, fetcher().fetch("a"))
    }

    @Test
    fun concurrentFetchesJoin() = runBlocking {
        send()
        val fetcher = fetcher()
        // Two fetches of "a" run at once. With the PUT from send, the test expects only two
        // requests in total, so the second fetch must join the first.
        List(2) { async { fetcher.fetch("a") } }.forEach { assertEquals(hi, it.await()) }
        assertEquals(2, server.requestCount)
    }

    @Test
    fun retryPassesTheLimitOnceItsWindowEnds() = runBlocking {
        send()
        // This fetcher allows one fetch per 200 ms window and retries once, 300 ms after an error.
        val fetcher = fetcher(FixedWindowPolicy(200.milliseconds), RetryPolicy.FixedDelayPolicy(300.milliseconds, 1))
        fetcher.fetch("a")
        // This second fetch falls inside the first window and is refused. Its retry 300 ms later
        // lands in a new window and reaches the server.
        assertEquals(hi, fetcher.fetch("a"))
        assertIs<FetcherResult.Error<*>>(fetcher(retry = RetryPolicy.FixedDelayPolicy(10.milliseconds, 2)).fetch("b"))
        // The expected count is six: the PUT, two GETs of "a", and three GETs of the missing "b".
        // The "b" GETs are the first try and two retries, each answered 404.
        assertEquals(6, server.requestCount)
    }

    @Test
    fun crudFetcher() = runBlocking {
        val notes = object : RetrofitCrudFetcher<String, String, NoteService>(NoteService::class.java, provider, FixedWindowPolicy(5.seconds, 2)) {
            override suspend fun fetch(key: String, service: NoteService) = service.get(key)
            override suspend fun create(key: String, entity: String, service: NoteService) = FetcherResult.Data(service.put(key, entity))
            override suspend fun update(key: String, entity: String, service: NoteService) = create(key, entity, service)
            override suspend fun delete(key: String, entity: String, service: NoteService) = FetcherResult.Data(service.delete(key))
        }
        assertEquals(FetcherResult.Data("ho"), notes.create("a", "ho"))
        assertEquals(hi, notes.update("a", "hi"))
        assertEquals(hi, notes.fetch("a"))
        notes.delete("a", "hi")
        // With two fetches allowed per window, the first of these reaches the server and gets 404
        // after the delete. The second is refused, so the five requests are two PUTs, one DELETE
        // and two GETs.
        repeat(2) { assertIs<FetcherResult.Error<*>>(notes.fetch("a")) }
        assertEquals(5, server.requestCount)
    }
}
