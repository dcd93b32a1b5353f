/*
 * Maintains one TCP or TLS socket to the server named by the settings. Packets are sent on the
 * caller's thread and read on a dedicated reader thread. `connect()` first closes any previous
 * connection, then opens a plain or TLS socket, publishes its streams and starts a new reader. The
 * reader loops only while it is still the current thread and the connection is open. Received
 * packets and read failures go to `eventListener`, and `close()` releases the streams and socket
 * and clears every field so that stale readers stop.
 */
package app.net

import android.net.SSLCertificateSocketFactory
import android.os.Build
import logging.AppLogger
import logging.LoggerFactory
import app.model.AppSettings
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier
import rhen.taxiandroid.protocol.Packet
import rhen.taxiandroid.protocol.PacketFabric
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SNIHostName
import javax.net.ssl.SNIServerName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class TcpConnection(evtListener: EventListener, private var prefs: AppSettings) :
    Connection(evtListener),
    Runnable {
    private var socket: Socket? = null
    private var outputStream: OutputStream? = null
    private var inputStream: InputStream? = null
    private var dataOutputStream: DataOutputStream? = null
    private var dataInputStream: DataInputStream? = null
    private var closed = false
    private var thread: Thread? = null
    private val log: AppLogger = LoggerFactory.getLogger(TcpConnection::class.java)

    /**
     * Sets the TLS server name in the way the platform level allows. On API 24 and up it uses
     * `SSLParameters`; on API 21 to 23 it uses the platform certificate socket factory; below that
     * it calls `setHostname` by reflection. Any failure is logged, and the connection proceeds
     * without the custom name.
     */
    private fun setSniHostname(
        socket: SSLSocket,
        hostname: String,
    ) {
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                val sslParameters = socket.sslParameters
                sslParameters.serverNames = listOf<SNIServerName>(SNIHostName(hostname))
                socket.sslParameters = sslParameters
                return
            }
            if (Build.VERSION.SDK_INT >= 21) {
                val factory = SSLCertificateSocketFactory.getDefault(0) as SSLCertificateSocketFactory
                factory.setHostname(socket, hostname)
                return
            }
            socket.javaClass.getMethod("setHostname", String::class.java).invoke(socket, hostname)
        } catch (t: Throwable) {
            log.error("Failed to set custom SNI for TLS connection", t)
        }
    }

    @Throws(IOException::class)
    override fun connect() {
        synchronized(this) {
            log.debug("TCPConnection.connect")
            val settings = prefs
            // Closing first stops any previous reader, because `close()` clears `thread` and the
            // old loop exits once it no longer matches.
            close()
            val server = settings.nextServerConfig
            val remoteAddr = InetSocketAddress(server.host, server.port)
            val connectedSocket: Socket
            if (server.useTls) {
                val socketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
                val sslSocket = socketFactory.createSocket() as SSLSocket
                connectedSocket = sslSocket
                val sni = server.customSni
                // The custom name is applied before connecting so that it is in place for the
                // handshake.
                if (sni != null) {
                    setSniHostname(sslSocket, sni)
                }
                // defaultTimeout limits only the TCP connect; the handshake and reads are not
                // bounded by it. A failed attempt closes its socket.
                try {
                    sslSocket.connect(remoteAddr, settings.defaultTimeout)
                    sslSocket.startHandshake()
                    // The handshake does not itself match the certificate to the host, so the
                    // session is checked here against `server.host`, not against the custom SNI
                    // name.
                    if (!BrowserCompatHostnameVerifier().verify(server.host, sslSocket.session)) {
                        throw IOException("TLS host certificate verification failed")
                    }
                } catch (e: IOException) {
                    sslSocket.close()
                    throw e
                }
            } else {
                connectedSocket = Socket()
                connectedSocket.connect(remoteAddr, settings.defaultTimeout)
            }
            // This re-enters the lock already held by the outer block, so it adds no waiting.
            synchronized(this) {
                socket = connectedSocket
                outputStream = connectedSocket.getOutputStream()
                inputStream = connectedSocket.getInputStream()
                dataInputStream = DataInputStream(inputStream)
                dataOutputStream = DataOutputStream(outputStream)
                // `close()` above set `closed` to true; clearing it lets the new reader loop run.
                closed = false
                // Assigned before start, so the new reader finds itself in `thread`.
                thread = Thread(this)
                thread!!.start()
            }
        }
    }

    /**
     * Can be called with nothing open. Each step checks for null and ignores `IOException`, and
     * the inner `finally` blocks clear each field even when its close fails.
     */
    @Synchronized
    override fun close() {
        log.debug("TCPConnection.close")
        // Set first so that a reader woken by the closing socket sees `closed` and does not report
        // the resulting `IOException` as an error.
        closed = true
        try {
            try {
                val out = outputStream
                if (out != null) {
                    out.close()
                }
            } finally {
                outputStream = null
            }
        } catch (ioException: IOException) {
        }
        try {
            try {
                val inStream = inputStream
                if (inStream != null) {
                    inStream.close()
                }
            } finally {
                inputStream = null
            }
        } catch (e2: IOException) {
        }
        val s = socket
        if (s != null) {
            try {
                try {
                    s.close()
                } finally {
                    socket = null
                }
            } catch (ioException3: IOException) {
            }
        }
        // Clearing `thread` makes the current reader fail its identity check and exit, even if its
        // pending read still returns a packet.
        thread = null
        socket = null
        inputStream = null
        outputStream = null
        dataInputStream = null
        dataOutputStream = null
        // Only yields the processor so the reader can observe the cleared state; it does not wait
        // for the reader to finish.
        Thread.`yield`()
    }

    @Throws(IOException::class)
    override fun send(packet: Packet) {
        if (log.isDebugEnabled) {
            log.debug("TCPConnection.sendpacket $packet")
        }
        // The stream is read once into a local so that a concurrent `close()` cannot null it
        // mid-write. Writing to a stream that is already closed then throws `IOException`.
        val buffer = dataOutputStream
        if (buffer == null) {
            if (log.isDebugEnabled) {
                log.debug("TCP connection was closed while sending packet $packet")
            }
            throw IOException()
        }
        // Locking the stream keeps packets from concurrent senders from interleaving. It does not
        // take the connection lock, so sends never wait on `connect` or `close`.
        synchronized(buffer) {
            packet.writeToStream(buffer)
            buffer.flush()
        }
        if (log.isDebugEnabled) {
            log.debug("TCPConnection.sendpacket $packet done")
        }
    }

    override fun run() {
        log.debug("TCPConnection.run (mainloop) IN")
        val currentThread = Thread.currentThread()
        try {
            // The loop ends when `close()` sets `closed`, when a newer `connect()` replaces
            // `thread`, or when the input stream is cleared.
            while (!closed && currentThread === thread && dataInputStream != null) {
                log.debug("TCP Wait for packet")
                val packet = PacketFabric.readPacket(dataInputStream!!)
                log.debug("TCP Received packet")
                // Checked again after the blocking read, since a close or reconnect may have
                // happened while it waited; such a packet is dropped.
                if (!closed && currentThread === thread) {
                    eventListener.onPacketReceived(packet)
                }
            }
        } catch (e: IOException) {
            // An `IOException` after `close()` is the expected result of closing the socket, so it
            // is not reported.
            if (!closed) {
                eventListener.onError("Ошибка ввода-вывода при приеме данных", e)
            }
        } catch (e2: Exception) {
            // Any other exception is reported, even after the connection has been closed.
            eventListener.onError("Ошибка приема данных", e2)
        }
        log.debug("TCPConnection.run (mainloop) OUT")
    }
}
