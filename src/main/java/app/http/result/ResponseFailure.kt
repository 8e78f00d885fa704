package app.http.result

import network.Response

/**
 * Keeps the response together with the throwable recorded for its failure.
 */
class ResponseFailure(val response: Response, val cause: Throwable)
