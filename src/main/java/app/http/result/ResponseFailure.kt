/*
 * Holds a Ktor HTTP response together with the throwable given as its cause.
 */
package app.http.result

import io.ktor.client.statement.HttpResponse

class ResponseFailure(val response: HttpResponse, val cause: Throwable)
