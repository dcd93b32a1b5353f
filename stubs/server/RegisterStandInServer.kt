/*
 * Stand-in for the driver registration server, for tests and local runs (the real one can't be had
 * here). Plain HTTP on 127.0.0.1:7090 with the JDK's com.sun.net.httpserver:
 *   GET  /getinterfacedescr          the form's steps, from an interface description file
 *                                    (register-interface.json beside this file)
 *   POST /senddata                   a registration {requestId, elements:[{id, data}]}; required
 *                                    fields left empty are rejected by id; the answer is kept
 *   GET  /getstatus?requestid=<id>   the kept answer for that request (404 when unknown)
 * Answers are RegisterStatus JSON: {code, errors:[{id, msg}], date}; code 1 = under review,
 * 2 = partially rejected. Run alone: RegisterStandInServer.main(args) with an optional description file path.
 */
package stubs.server

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class RegisterStandInServer(
    private val descriptionFile: File = File("stubs/server/register-interface.json"),
    private val port: Int = 7090
) {
    private val mapper = ObjectMapper()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    /** The answer kept for each request id. */
    val statuses = ConcurrentHashMap<String, ObjectNode>()
    /** The registrations received, by request id. */
    val received = ConcurrentHashMap<String, JsonNode>()

    init {
        server.createContext("/getinterfacedescr") { ex -> reply(ex, 200, descriptionFile.readText()) }
        server.createContext("/senddata") { ex -> reply(ex, 200, mapper.writeValueAsString(receive(ex))) }
        server.createContext("/getstatus") { ex ->
            val id = query(ex)["requestid"]
            val status = id?.let { statuses[it] }
            if (status == null) reply(ex, 404, "") else reply(ex, 200, mapper.writeValueAsString(status))
        }
    }

    fun start(): RegisterStandInServer {
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun receive(ex: HttpExchange): ObjectNode {
        val data = mapper.readTree(ex.requestBody.readBytes())
        val values = HashMap<String, JsonNode>()
        data.path("elements").forEach { values[it.path("id").asText()] = it.path("data") }
        val errors = mapper.createArrayNode()
        for (screen in mapper.readTree(descriptionFile).path("screens")) {
            for (view in screen.path("views")) {
                val id = view.path("id").asText()
                val value = values[id]
                val empty = value == null || value.isNull || value.asText().trim().isEmpty()
                val type = view.path("type").asText()
                if ((view.path("required").asBoolean(false) && empty) ||
                    (type == "CheckAgree" && value?.asBoolean(false) != true)) {
                    val title = view.path("title").asText(view.path("text").asText(id))
                    errors.addObject().put("id", id).put("msg", "не заполнено: $title")
                }
            }
        }
        val status = mapper.createObjectNode()
        status.put("code", if (errors.isEmpty) 1 else 2)
        status.set<JsonNode>("errors", errors)
        status.put("date", System.currentTimeMillis())
        val requestId = data.path("requestId").asText()
        received[requestId] = data
        statuses[requestId] = status
        return status
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            RegisterStandInServer(File(args.getOrElse(0) { "stubs/server/register-interface.json" })).start()
            println("registration stand-in on http://127.0.0.1:7090/")
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

