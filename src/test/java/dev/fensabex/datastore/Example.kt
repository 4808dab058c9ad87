/*
 * Runs a small demonstration against an in-memory notes server. [startNotesServer] answers the
 * Retrofit calls made through the provider from [serviceProvider], and main sends each argument as
 * a note and fetches it back. The tests in RetrofitTest reuse the same server and provider.
 */
package dev.fensabex.datastore

import dev.fensabex.datastore.adapters.retrofit.RetrofitFetcher
import dev.fensabex.datastore.adapters.retrofit.RetrofitSender
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.*
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.*
import java.util.concurrent.ConcurrentHashMap

/** The Retrofit service of the notes server. */
interface NoteService {
    @PUT("notes/{id}") suspend fun put(@Path("id") id: String, @Body note: String): String
    @GET("notes/{id}") suspend fun get(@Path("id") id: String): String
    @DELETE("notes/{id}") suspend fun delete(@Path("id") id: String): String
}

/** Starts a notes server in memory: PUT stores a note, DELETE removes it; each answers the note, or 404. */
fun startNotesServer() = MockWebServer().apply {
    val notes = ConcurrentHashMap<String, String>()
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            // A request to /notes/a gives the id "a", and every method uses the note under that
            // id.
            val id = request.path!!.removePrefix("/notes/")
            val note = when (request.method) {
                "PUT" -> request.body.readUtf8().also { notes[id] = it }
                "DELETE" -> notes.remove(id)
                else -> notes[id]
            }
            // A null note, meaning an id that GET or DELETE cannot find, becomes a 404 response
            // with no body.
            return note?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
    }
    start()
}

/** Provides the services of a Retrofit client of [server]. */
fun serviceProvider(server: MockWebServer, client: OkHttpClient = OkHttpClient()) = object : FetcherServiceProvider {
    // The scalars converter sends and reads String bodies as plain text, which matches the String
    // notes of [NoteService].
    val retrofit = Retrofit.Builder().baseUrl(server.url("/")).client(client)
        .addConverterFactory(ScalarsConverterFactory.create()).build()

    override fun <S> get(serviceClass: Class<S>): S = retrofit.create(serviceClass)
}

fun main(args: Array<String>) = runBlocking {
    val server = startNotesServer()
    val client = OkHttpClient()
    val provider = serviceProvider(server, client)
    val sender = RetrofitSender.of<String, String, NoteService>(provider) { id, note, service -> service.put(id, note) }
    val fetcher = RetrofitFetcher.of<String, String, NoteService>(provider) { id, service -> service.get(id) }
    // Each argument is both the key and the note, so fetching it right after sending should print
    // the same text.
    for (note in args) println("sent ${sender.send(note, note)}, fetched ${fetcher.fetch(note)}")
    // No note was ever sent under "missing", so the server answers this fetch with 404.
    println("fetched ${fetcher.fetch("missing")}")
    server.shutdown()
    // Besides the server, this stops the executor of the OkHttp client's dispatcher, which ran the
    // Retrofit calls.
    client.dispatcher().executorService().shutdown()
}
