package com.vallania.admin.data

import com.vallania.admin.ApiClient
import com.vallania.admin.BuildConfig
import com.vallania.admin.LuminaApp
import com.vallania.admin.auth.StytchSession
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlin.time.Duration.Companion.seconds
import org.koin.dsl.module

/**
 * Koin module for the production Ktor [HttpClient].
 *
 * Plugins:
 * - ContentNegotiation (kotlinx-serialization JSON, ignoreUnknownKeys)
 * - WebSockets (15 s ping, kotlinx-serialization JSON converter)
 * - Logging (level = BuildConfig.DEBUG → INFO ; release → HEADERS)
 * - Default request carrying the Stytch session JWT as a Bearer token
 * - Response validator that reports an expired session on 401
 */
val networkModule = module {
    single {
        HttpClient(OkHttp) {
            // Non-2xx responses throw instead of returning, which is what lets the validator below
            // see 401s as ClientRequestException.
            expectSuccess = true

            install(ContentNegotiation) {
                json(
                    Json {
                        // Unknown server fields are dropped rather than failing decoding, so
                        // adding backend fields does not break older app builds.
                        ignoreUnknownKeys = true
                        prettyPrint = true
                        isLenient = true
                        encodeDefaults = true
                    },
                )
            }

            install(WebSockets) {
                // A ping every 15 000 ms keeps idle sockets from being dropped by intermediaries
                // and detects dead connections.
                pingIntervalMillis = 15.seconds.inWholeMilliseconds
                contentConverter = KotlinxWebsocketSerializationConverter(
                    Json {
                        ignoreUnknownKeys = true
                        isLenient = true
                    },
                )
            }

            install(Logging) {
                logger = object : io.ktor.client.plugins.logging.Logger {
                    override fun log(message: String) {
                        android.util.Log.d("AdminApp/Ktor", message)
                    }
                }
                // INFO in debug (URL + status), HEADERS in release (no bodies).
                level = if (BuildConfig.DEBUG) LogLevel.INFO else LogLevel.HEADERS
                // Keep the session token out of logcat.
                sanitizeHeader { header -> header == HttpHeaders.Authorization }
            }

            defaultRequest {
                // The system property "lumina.api.base_url" points it elsewhere, as ApiClient's (tests: a local server).
                url(System.getProperty("lumina.api.base_url") ?: "https://admin.erp-portal.example")
                header("Accept", "application/json")
                header("Content-Type", ContentType.Application.Json)
                // Read while each request is built, so a refreshed or cleared session applies to
                // the next call without rebuilding the client; with no token the request goes out
                // unauthenticated.
                val jwt = StytchSession.jwt(LuminaApp.instance)
                if (!jwt.isNullOrBlank()) {
                    header(HttpHeaders.Authorization, "Bearer $jwt")
                }
            }

            HttpResponseValidator {
                handleResponseExceptionWithRequest { cause, _ ->
                    if (cause is ClientRequestException) {
                        val status = cause.response.status
                        if (status == HttpStatusCode.Unauthorized) {
                            android.util.Log.w("AdminApp/Ktor", "Session expired (401) — triggering re-auth")
                            // Optional callback; if nothing has been registered the 401 still
                            // propagates to the caller with no re-auth.
                            ApiClient.onSessionExpired?.invoke()
                        }
                    }
                }
            }
        }
    }
}
