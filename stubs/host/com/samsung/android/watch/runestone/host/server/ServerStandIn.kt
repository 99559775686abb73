// Stands in for the app's server (the one serverinterface/ talks to), which can't be had: a small working server
// on this machine that does the real work from the requests and keeps its own state.
package com.samsung.android.watch.runestone.host.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.FileInputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import java.util.HexFormat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Serves HTTPS on 127.0.0.1:443 (the URLs' host names point here through `-Djdk.net.hosts.file`), with the key in
 * the keystore that `-Djavax.net.ssl.trustStore` names, so the client trusts it:
 * - `GET /rubin/v1.5/static/policy/...dat`: the domain policy, a base64 JSON document (`doc_ver`, `dft_dmn` = the
 *   host asked, `mcc_dmn`, `wht_lst` with each package's signature: the SHA-256, upper-case hex, of the certificate
 *   the keystore holds under the entry's `certificate` alias, the form the app compares an installed package with);
 * - under `/rubin/v1.5/user/`: `register` (POST: a new id, the public key kept, the lists answered), and for an id
 *   `privacyPolicy`, `supportedService`, `sensitiveInfo` (PUT: stored for that id), `status` (POST: the id's lists),
 *   `delete` (DELETE: the id dropped with what it held; a new id answered, keeping the watch's key and settings).
 * Each answer is `{"resultCode": ..., "resultData": ...}`: RSC_2000; RSC_4010 when the body carries no token (or one
 * [expiredTokens] names); RSC_4060 for an id it never issued, RSC_4061 for one it dropped; [failWith] while set.
 */
class ServerStandIn private constructor(private val server: HttpsServer, private val keyStore: KeyStore) {
    /** What the server holds for an id: the public key sent at register, the privacy policy answer and its lists. */
    class User(val publicKey: String, val apps: JSONArray, val infos: JSONArray, var privacyPolicy: String = "")

    /** Registered ids and their data. */
    val users = ConcurrentHashMap<String, User>()
    /** Ids this server issued and has since dropped (answered with RSC_4061). */
    val droppedIds: MutableSet<String> = Collections.synchronizedSet(HashSet())
    /** Tokens this server takes as expired (answered with RSC_4010). */
    val expiredTokens: MutableSet<String> = Collections.synchronizedSet(HashSet())
    /** While set, every user request is answered with this result code (e.g. "RSC_5000"). */
    @Volatile var failWith: String? = null
    /** "METHOD path" of each request, in order. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** Empties the server's state. */
    fun reset() {
        users.clear(); droppedIds.clear(); expiredTokens.clear(); requests.clear(); failWith = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        requests += "${ex.requestMethod} $path"
        if (ex.requestMethod == "GET" && path.startsWith(POLICY_PATH)) {
            val policy = JSONObject(CATALOGUE).put("dft_dmn", ex.requestHeaders.getFirst("Host").substringBefore(':'))
            policy.remove("supportedServices"); policy.remove("sensitiveInfos")
            val whiteList = policy.getJSONArray("wht_lst")
            for (i in 0 until whiteList.length()) whiteList.getJSONObject(i).run {
                put("signature", HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(keyStore.getCertificate(remove("certificate") as String).encoded)))
            }
            return send(ex, 200, Base64.getEncoder().encodeToString(policy.toString().toByteArray()))
        }
        if (!path.startsWith(USER_PATH)) return send(ex, 404, "")
        val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifEmpty { "{}" })
        val token = body.optString("saAuthToken")
        failWith?.let { return answer(ex, it) }
        if (token.isEmpty() || token in expiredTokens) return answer(ex, "RSC_4010")
        val parts = path.removePrefix(USER_PATH).split('/')
        if (parts == listOf("register") && ex.requestMethod == "POST") {
            val catalogue = JSONObject(CATALOGUE)
            return answer(ex, "RSC_2000", register(User(body.optString("publicKey"),
                catalogue.getJSONArray("supportedServices"), catalogue.getJSONArray("sensitiveInfos"))))
        }
        val id = parts[0]
        val user = users[id] ?: return answer(ex, if (id in droppedIds) "RSC_4061" else "RSC_4060")
        when ("${ex.requestMethod} ${parts.getOrNull(1)}") {
            "PUT privacyPolicy" -> user.privacyPolicy = body.optString("privacyPolicyStatusCode")
            "PUT supportedService" -> merge(user.apps, body.getJSONArray("supportedServices"), "uiPackageName")
            "PUT sensitiveInfo" -> merge(user.infos, body.getJSONArray("sensitiveInfos"), "item")
            "POST status" -> return answer(ex, "RSC_2000", id)
            "DELETE delete" -> {
                users.remove(id); droppedIds += id
                return answer(ex, "RSC_2000", register(User(user.publicKey, user.apps, user.infos, user.privacyPolicy)))
            }
            else -> return send(ex, 404, "")
        }
        answer(ex, "RSC_2000")
    }

    private fun register(user: User): String = UUID.randomUUID().toString().replace("-", "").also { users[it] = user }

    /** Sets each sent entry's value on the held entry with the same key; an unknown key is added. */
    private fun merge(held: JSONArray, sent: JSONArray, key: String) = synchronized(held) {
        for (i in 0 until sent.length()) {
            val entry = sent.getJSONObject(i)
            val match = (0 until held.length()).map { held.getJSONObject(it) }.firstOrNull { it.optString(key) == entry.optString(key) }
            if (match != null) match.put("value", entry.optString("value")) else held.put(entry)
        }
    }

    private fun answer(ex: HttpExchange, resultCode: String, id: String? = null) {
        val reply = JSONObject().put("resultCode", resultCode)
        id?.let { users[it] }?.let { user ->
            synchronized(user.apps) { synchronized(user.infos) {
                reply.put("resultData", JSONObject().put("rubinID", id)
                    .put("supportedServices", JSONArray(user.apps.toString())).put("sensitiveInfos", JSONArray(user.infos.toString())))
            } }
        }
        send(ex, 200, reply.toString())
    }

    private fun send(ex: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val POLICY_PATH = "/rubin/v1.5/static/policy/"
        const val USER_PATH = "/rubin/v1.5/user/"

        /**
         * The server's own catalogue: the domain per mcc, the white list (each package with its certificate's alias),
         * and the lists a new id starts with.
         */
        private const val CATALOGUE = """{"doc_ver": "1.0",
            "mcc_dmn": [{"mcc": "450", "dmn": "api.server.example"}, {"mcc": "001", "dmn": "stg-api.server.example"}],
            "wht_lst": [{"packageName": "com.samsung.android.watch.weather", "certificate": "weather"}],
            "supportedServices": [
                {"packageName": "com.samsung.android.watch.weather", "uiPackageName": "com.samsung.android.watch.weather", "value": "Y", "type": "AA"},
                {"packageName": "com.samsung.android.watch.bixby", "uiPackageName": "com.samsung.android.watch.bixby", "value": "Y", "type": "AS"},
                {"packageName": "com.samsung.android.watch.shealth", "uiPackageName": "com.samsung.android.watch.shealth", "value": "N", "type": "AA"}],
            "sensitiveInfos": [{"item": "LC", "value": "Y"}]}"""

        @Volatile private var running: ServerStandIn? = null

        /** Starts the server once and returns the running one; waits up to a minute while another run holds the port. */
        @Synchronized
        fun start(): ServerStandIn {
            running?.let { return it }
            val storeFile = System.getProperty("javax.net.ssl.trustStore")
            val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12").apply { FileInputStream(storeFile).use { load(it, password) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
            val ssl = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            var server: HttpsServer? = null
            for (tries in 1..120) {
                try { server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0); break } catch (e: BindException) {
                    if (tries == 120) throw e
                    Thread.sleep(500)
                }
            }
            server!!
            server.httpsConfigurator = HttpsConfigurator(ssl)
            server.executor = Executors.newCachedThreadPool { Thread(it, "server-stand-in").apply { isDaemon = true } }
            val standIn = ServerStandIn(server, keyStore)
            server.createContext("/") { ex ->
                try { standIn.handle(ex) } catch (e: Exception) { e.printStackTrace(); send500(ex) }
            }
            server.start()
            running = standIn
            return standIn
        }

        /** Stops the server (the client then finds it unreachable) until the next [start]; its state is dropped. */
        @Synchronized
        fun stop() {
            running?.server?.stop(0)
            running = null
        }

        private fun send500(ex: HttpExchange) = runCatching { ex.sendResponseHeaders(500, -1); ex.close() }
    }
}
