// STAND-IN for the Jin release host: the JDK's HttpServer on 127.0.0.1 serving the files kept in
// stubs/release-host at the paths the app asks for. Used by the tests and the README's runs.
package holdings.metanet.stubs

import android.content.Context
import android.os.Bundle
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

class ReleaseHost(private val root: File = File("stubs/release-host")) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** Set to false to play a host that is down (every request answers 503). */
    @Volatile var up = true

    init {
        server.createContext("/") { ex ->
            val f = File(root, ex.requestURI.path.removePrefix("/"))
            val body = if (up && f.isFile && f.canonicalPath.startsWith(root.canonicalPath)) f.readBytes() else null
            ex.sendResponseHeaders(if (body != null) 200 else if (up) 404 else 503, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
    }

    /** The origin to put in the app's `jin.update.origins` setting. */
    val origin get() = "http://127.0.0.1:${server.address.port}"

    /** Points [ctx]'s app at this host through its `jin.update.origins` setting (manifest meta-data). */
    fun pointAt(ctx: Context) {
        val ai = shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).applicationInfo!!
        (ai.metaData ?: Bundle().also { ai.metaData = it }).putString("jin.update.origins", origin)
    }

    override fun close() = server.stop(0)
}
