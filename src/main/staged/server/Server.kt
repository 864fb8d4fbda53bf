package server

// Staging placeholder for src/main/java/server/Server.kt (the self-diagnose server), which compiles only once
// ralmeLor does: then this file goes and that one takes its place in the Kotlin sourceDirs
object Server {
    fun Start(productVersion: String) {
        throw UnsupportedOperationException("The self-diagnose server is not built yet")
    }

    fun Stop() {
    }
}
