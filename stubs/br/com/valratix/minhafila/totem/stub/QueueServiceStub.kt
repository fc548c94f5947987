// Stand-in for the queue service that MinhaFila Totem talks to (TotemApi), which can't be had
// here. Written from the app's callers and the models' JSON names: it keeps its companies, devices,
// screens, services, appearance, printer config and weather in stubs/queue-service.json, checks
// logins, hands out tokens, checks them, and numbers tickets per service.
package br.com.valratix.minhafila.totem.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.URI
import java.text.Normalizer
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class QueueServiceStub(dataFile: File = File(System.getProperty("minhafila.stub.data") ?: "stubs/queue-service.json")) {
    private val gson = Gson()
    private val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val sessions = ConcurrentHashMap<String, Pair<JsonObject, JsonObject>>() // token -> company, device
    private val counters = ConcurrentHashMap<String, Int>()

    /** The tickets issued so far, as answered, with the customer_phone and customer_consent asked for. */
    val issuedTickets = CopyOnWriteArrayList<JsonObject>()

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
    }

    fun start(port: Int): String {
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return server.url("/api/").toString()
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return reply(400, refusal("Pedido inválido."))
        return when ("${request.method} ${url.encodedPath}") {
            "POST /api/totem/auth/login" -> login(body(request))
            "GET /api/totem/appearance" -> authorized(request) { company, device -> appearance(company, device) }
            "GET /api/modules/content/external-weather" -> weather(url.queryParameter("city").orEmpty())
            "POST /api/totem/tickets" -> authorized(request) { company, device -> ticket(company, device, body(request)) }
            else -> reply(404, refusal("Rota não encontrada."))
        }
    }

    private fun login(request: JsonObject): MockResponse {
        val company = data.getAsJsonArray("companies").objects()
            .firstOrNull { same(it.text("name"), request.text("company_name")) }
            ?: return reply(404, refusal("Empresa não encontrada."))
        val device = company.getAsJsonArray("devices").objects()
            .firstOrNull { it.text("username") == request.text("username") && it.text("password") == request.text("password") }
            ?: return reply(401, refusal("Usuário ou senha inválidos."))
        val token = UUID.randomUUID().toString()
        sessions[token] = company to device
        val self = company.getAsJsonObject("self_service").deepCopy().apply {
            add("services", services(company))
            addProperty("prefix", services(company).objects().firstOrNull()?.text("prefix"))
        }
        return reply(200, JsonObject().apply {
            addProperty("ok", true)
            addProperty("message", "Totem conectado.")
            addProperty("token", token)
            add("company", JsonObject().apply {
                addProperty("id", company.text("id"))
                addProperty("name", company.text("name"))
                addProperty("logo_url", company.text("logo_url"))
                addProperty("code", company.text("code"))
            })
            add("device", JsonObject().apply {
                addProperty("id", device.text("id"))
                addProperty("name", device.text("name"))
                addProperty("username", device.text("username"))
            })
            add("screen", screen(company, device))
            add("self_service", self)
            add("appearance", company.get("appearance"))
            add("printer", company.get("printer"))
        })
    }

    private fun appearance(company: JsonObject, device: JsonObject): MockResponse = reply(200, JsonObject().apply {
        addProperty("ok", true)
        add("appearance", company.get("appearance"))
        addProperty("logo_url", company.text("logo_url"))
        addProperty("weather_city", screen(company, device)?.text("weather_city"))
        add("services", services(company))
        addProperty("ask_whatsapp", company.getAsJsonObject("self_service").get("ask_whatsapp")?.asBoolean == true)
    })

    private fun weather(city: String): MockResponse {
        val entry = data.getAsJsonArray("weather").objects().firstOrNull { same(it.text("city"), city) }
            ?: return reply(404, refusal("Cidade não encontrada."))
        val temperature = entry.get("temperature_c").asDouble
        return reply(200, JsonObject().apply {
            addProperty("ok", true)
            addProperty("title", "Tempo em ${entry.text("city")}")
            addProperty("subtitle", "${entry.text("city")} - ${entry.text("state")}")
            addProperty("content", "${"%.0f".format(temperature)}°C ${entry.text("description")}")
            addProperty("icon", entry.text("icon"))
            add("weather", JsonObject().apply {
                addProperty("city", entry.text("city"))
                addProperty("state", entry.text("state"))
                addProperty("temperature_c", temperature)
                addProperty("humidity", entry.get("humidity").asInt)
                addProperty("description", entry.text("description"))
            })
        })
    }

    private fun ticket(company: JsonObject, device: JsonObject, request: JsonObject): MockResponse {
        val service = company.getAsJsonArray("services").objects().firstOrNull { it.text("id") == request.text("category_id") }
            ?: return reply(404, refusal("Serviço não encontrado."))
        val key = "${company.text("id")}/${service.text("id")}"
        val number = counters.merge(key, 1, Int::plus)!!
        val prefix = service.text("prefix").orEmpty()
        val screen = screen(company, device)
        val ticket = JsonObject().apply {
            addProperty("id", UUID.randomUUID().toString())
            addProperty("number", number)
            addProperty("code", prefix + number.toString().padStart(3, '0'))
            addProperty("prefix", prefix)
            addProperty("status", "waiting")
            add("category", JsonObject().apply {
                addProperty("id", service.text("id"))
                addProperty("name", service.text("name"))
                addProperty("color", service.text("color"))
            })
            add("screen", JsonObject().apply {
                addProperty("id", screen?.text("id"))
                addProperty("name", screen?.text("name"))
            })
            add("destination", JsonObject().apply { addProperty("name", service.text("destination")) })
            addProperty("issued_at", OffsetDateTime.now().toString())
        }
        issuedTickets += ticket.deepCopy().apply {
            add("customer_phone", request.get("customer_phone"))
            add("customer_consent", request.get("customer_consent"))
        }
        return reply(201, JsonObject().apply {
            addProperty("ok", true)
            addProperty("message", "Senha emitida.")
            add("ticket", ticket)
        })
    }

    private fun authorized(request: RecordedRequest, answer: (JsonObject, JsonObject) -> MockResponse): MockResponse {
        val token = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val (company, device) = sessions[token] ?: return reply(401, refusal("Sessão do totem inválida."))
        return answer(company, device)
    }

    // The company's services, in display order, without the stand-in's own destination field.
    private fun services(company: JsonObject) = JsonArray().apply {
        company.getAsJsonArray("services").objects()
            .sortedBy { it.get("display_order")?.asInt ?: Int.MAX_VALUE }
            .forEach { add(it.deepCopy().apply { remove("destination") }) }
    }

    private fun screen(company: JsonObject, device: JsonObject): JsonObject? =
        company.getAsJsonArray("screens").objects().firstOrNull { it.text("id") == device.text("screen") }

    private fun body(request: RecordedRequest): JsonObject =
        runCatching { JsonParser.parseString(request.body.readUtf8()).asJsonObject }.getOrElse { JsonObject() }

    private fun refusal(message: String) = JsonObject().apply {
        addProperty("ok", false)
        addProperty("error", message)
    }

    private fun reply(code: Int, body: JsonObject) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(gson.toJson(body))

    private fun JsonArray.objects() = map { it.asJsonObject }

    private fun JsonObject.text(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    // Names match without regard to case, accents or surrounding spaces.
    private fun same(a: String?, b: String?): Boolean {
        fun plain(s: String?) = Normalizer.normalize(s.orEmpty().trim(), Normalizer.Form.NFD)
            .replace("[\\u0300-\\u036f]".toRegex(), "").lowercase()
        return a != null && plain(a) == plain(b)
    }

    companion object {
        private var shared: QueueServiceStub? = null

        /**
         * The stand-in at the address that the app's setting (the minhafila.api.base.url property)
         * names, started once per JVM.
         */
        @Synchronized
        fun ensureStarted(): QueueServiceStub {
            shared?.let { return it }
            val port = URI(System.getProperty("minhafila.api.base.url") ?: error("minhafila.api.base.url is not set")).port
            return QueueServiceStub().also {
                try {
                    it.start(port)
                } catch (_: BindException) {
                    // Another class loader of this JVM started it already.
                }
                shared = it
            }
        }

        /** Starts the stand-in on 127.0.0.1 at the port given (default 8080) until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val url = QueueServiceStub().start(args.firstOrNull()?.toInt() ?: 8080)
            println("Queue-service stand-in at $url")
            Thread.currentThread().join()
        }
    }
}
