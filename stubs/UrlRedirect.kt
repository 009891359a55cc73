// STAND-IN (test and start only, not product code): sends the app's fixed https API hosts to local stand-ins.
package stubs

import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory

/**
 * STAND-IN (not product code): replaces the network route to the outside APIs (open.bigmodel.cn, api.deepseek.com,
 * api.cloudcone.com). A JVM-wide [URLStreamHandlerFactory] turns `https://HOST/path` into `http://127.0.0.1:PORT/path`
 * for every host given to [map]; all other URLs keep the JDK's own handlers. The product code keeps its URLs.
 *
 * The factory can be set only once per JVM, while Robolectric loads this class anew in each sandbox, so the
 * host table and the "installed" flag live in System properties, which all copies share.
 */
object UrlRedirect {
    private const val PREFIX = "stubs.redirect."
    private const val INSTALLED = "stubs.redirect.installed"

    /** Sends https requests for [host] to 127.0.0.1:[port] (installs the factory on first use). */
    fun map(host: String, port: Int) {
        install()
        System.setProperty(PREFIX + host, port.toString())
    }

    fun unmap(host: String) {
        System.clearProperty(PREFIX + host)
    }

    @Synchronized fun install() {
        if (System.getProperty(INSTALLED) != null) return
        // Made before the factory exists, so this URL carries the JDK's https handler for unmapped hosts.
        val jdkHttps = URL("https://localhost/")
        try {
            URL.setURLStreamHandlerFactory(Factory(jdkHttps))
        } catch (e: Error) {
            // Already set by another class loader's copy of this object: that one reads the same properties.
        }
        System.setProperty(INSTALLED, "1")
    }

    private class Factory(private val jdkHttps: URL) : URLStreamHandlerFactory {
        // null leaves every other protocol to the JDK defaults.
        override fun createURLStreamHandler(protocol: String): URLStreamHandler? =
            if (protocol == "https") Handler(jdkHttps) else null
    }

    private class Handler(private val jdkHttps: URL) : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection = target(u).openConnection()
        override fun openConnection(u: URL, p: Proxy): URLConnection = target(u).openConnection(p)

        private fun target(u: URL): URL {
            val port = System.getProperty(PREFIX + u.host)
                ?: return URL(jdkHttps, u.toExternalForm()) // same protocol as the context: its handler is used
            return URL("http", "127.0.0.1", port.toInt(), u.file)
        }
    }
}
