// Stand-in for the Go download engine bound for Android as com.gopeed.libgopeed (served by no registry here).
// start(cfg) reads the cfg JSON's "address" ("host:port"; port 0 takes any free port), listens there on this
// machine and returns the port it bound; a null or unusable cfg throws. stop() closes the listener.
// It serves no downloads: connections are only accepted by the system's backlog.
package com.gopeed.libgopeed

import org.json.JSONObject
import java.net.InetAddress
import java.net.ServerSocket

object Libgopeed {
    private var server: ServerSocket? = null

    @Synchronized
    fun start(cfg: String?): Int {
        val address = JSONObject(requireNotNull(cfg) { "cfg is required" }).getString("address")
        val port = address.substringAfterLast(':').toInt()
        stop()
        return ServerSocket(port, 50, InetAddress.getByName(address.substringBeforeLast(':'))).also { server = it }.localPort
    }

    @Synchronized
    fun stop() {
        server?.close()
        server = null
    }
}
