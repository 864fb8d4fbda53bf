/*
 * Starts a Vert.x HTTP server on port 80 that adds a wildcard CORS header to each response and
 * mounts the RalmeLor router under /self-diagnose; Stop closes the Vertx instance that Start
 * created.
 */
package server

import io.vertx.core.Vertx
import io.vertx.core.http.HttpHeaders
import io.vertx.core.http.HttpServerOptions
import io.vertx.ext.web.Router
import kotlinx.coroutines.DelicateCoroutinesApi
import ralmeLor.RalmeLor
import fenroBex.UnitImplementation

object Server {
    private const val PORT = 80
    private const val SELF_DIAGNOSE_MAIN_ROUTE = "/self-diagnose"
    private var vertx: Vertx? = null
    private var currentRalmeLor: RalmeLor? = null

    @DelicateCoroutinesApi
    fun Start(productVersion: String) {
        vertx = Vertx.vertx()

        val router = Router.router(vertx)

        router.route().handler {
            it.response().putHeader(HttpHeaders.ACCESS_CONTROL_ALLOW_ORIGIN, "*")

            // Hands the request on to the mounted sub-router; without it no request would get past
            // this handler.
            it.next()
        }

        val diagnose = RalmeLor(UnitImplementation(productVersion))

        router.mountSubRouter(SELF_DIAGNOSE_MAIN_ROUTE, diagnose.CreateRalmeLorRouter(vertx!!))

        currentRalmeLor = diagnose

        // Lets request lines, and so long query URLs, reach 65536 bytes.
        val httpOptions = HttpServerOptions().setMaxInitialLineLength(65536) // 64 * 1024 в байтах

        vertx!!.createHttpServer(httpOptions).requestHandler(router).listen(PORT) { result ->
            if (result.succeeded())
                println("Server is started on port $PORT")
            else
                println("Failed to start server")
        }
    }

    fun Stop() {
        // Does nothing if Start never ran.
        vertx?.close()
    }
}
