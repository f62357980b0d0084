/*
 * Wraps the lock's HTTP REST interface in blocking Kotlin calls. Most public methods build a URL
 * from baseUrl and pass it to one private transport helper (getString, putJsonObject, putFile,
 * postJsonObject, postString or deleteString). The reply is then returned raw, mapped to a model
 * type with the shared Gson instance, or checked with checkStatusResponse. Each request-sending
 * helper uses the one Ktor CIO client built at construction, adds a Basic Authorization header and
 * waits inside runBlocking. Transport failures become TanLockApiInvocationException and unexpected
 * status codes become HttpStatusCodeException, while Gson parse failures in the public methods are
 * logged with the offending body and rethrown unchanged.
 */
package z9.drivers.fath.tanlock.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.endpoint
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import z9.drivers.apisync.ParsedTunnelableAddress
import z9.drivers.apisync.TunnelHttpClientHelper
import z9.drivers.fath.tanlock.api.om.Firmware
import z9.drivers.fath.tanlock.api.om.IdResponse
import z9.drivers.fath.tanlock.api.om.Info
import z9.drivers.fath.tanlock.api.om.LogList
import z9.drivers.fath.tanlock.api.om.Medium
import z9.drivers.fath.tanlock.api.om.StatusResponse
import z9.drivers.fath.tanlock.api.om.TamLegic
import z9.drivers.fath.tanlock.api.om.TamLegicLoopApp
import z9.drivers.fath.tanlock.api.om.TanLockJson
import z9.drivers.fath.tanlock.api.om.Time
import z9.drivers.fath.tanlock.api.om.User
import z9.drivers.fath.tanlock.api.om.Version
import z9.util.SSLUtil
import z9.webserver.HttpStatusCodeException
import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

/**
 * File-level logger shared by every instance; each message starts with the instance's logPrefix so
 * output from different instances can be told apart.
 */
private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(TanLockApi::class.java, "z9.drivers.fath.tanlock.api", "TanLockApi")

class TanLockApi(
    private val baseUrl: String,
    private val username: String,
    private val password: String,
    private val trustAllCerts: Boolean,
    private val logPrefix: String = "",
    parsedAddress: ParsedTunnelableAddress? = null,
    port: Int? = null,
    scheme: String = "https"
) {
    companion object {
        const val DEFAULT_USERNAME  = "tanlock"
        const val DEFAULT_PASSWORD  = "TANlock"
        /**
         * Default page length for getLog, inside the upper limit of 50 that getLog enforces.
         */
        const val DEFAULT_PAGE_SIZE = 16
    }

    // Built by TanLockJson.buildGson and used for every model mapping and request body, so field
    // naming and adapters follow whatever that builder configures.
    private val gson: Gson = TanLockJson.buildGson()

    // One CIO client per instance, reused by every helper call so keep-alive connections can be
    // shared between requests.
    private val client: HttpClient = HttpClient(CIO) {
        engine {
            endpoint {
                // All values are in milliseconds: 10 s to connect, 20 s per request, idle
                // connections kept for 5 s, and up to 3 connect attempts before the request fails.
                connectTimeout  = 10_000
                requestTimeout  = 20_000
                keepAliveTime   = 5_000
                connectAttempts = 3
            }

            if (trustAllCerts || baseUrl.startsWith("https://localhost")) {
                https {
                    trustManager = SSLUtil.createTrustAllCertsTrustManager()
                }
            }
        }

        // The tunnel helper gets this client configuration only when a parsed address is given;
        // port and scheme are passed through unchanged.
        if (parsedAddress != null) {
            TunnelHttpClientHelper.configureIfTunneled(this, parsedAddress, port, scheme)
        }
    }

    //******************************************************************************************************************
    // GET /rest/v1/info
    //******************************************************************************************************************

    fun getInfo(): Info {
        val urlString   = "$baseUrl/rest/v1/info"
        val jsonString  = getString(urlString)

        // A body Gson cannot map throws Gson's own exception, and an empty body yields null so the
        // !! throws. Both cases are logged together with the body and rethrown without wrapping;
        // the other typed getters follow the same pattern.
        try {
            return gson.fromJson(jsonString, Info::class.java)!!

        } catch (e: Exception) {
            logger.warn("${logPrefix}getInfo: offending JSON: $jsonString")
            throw e
        }
    }

    //******************************************************************************************************************
    // GET /rest/test/version
    //******************************************************************************************************************

    fun getVersion(): Version {
        val urlString   = "$baseUrl/rest/test/version"
        val jsonString  = getString(urlString)

        try {
            return gson.fromJson(jsonString, Version::class.java)!!

        } catch (e: Exception) {
            logger.warn("${logPrefix}getVersion: offending JSON: $jsonString")
            throw e
        }
    }

    //******************************************************************************************************************
    // GET /rest/v1/state
    //******************************************************************************************************************

    fun getState(): String {
        // Returned as the raw body text, and callers do their own parsing; getTimezone and
        // getSchedules work the same way.
        val urlString   = "$baseUrl/rest/v1/state"

        return getString(urlString)
    }

    //******************************************************************************************************************
    // GET /rest/v1/timezone
    //******************************************************************************************************************

    fun getTimezone(): String {
        val urlString   = "$baseUrl/rest/v1/timezone"

        return getString(urlString)
    }

    //******************************************************************************************************************
    // GET /rest/v1/schedules
    //******************************************************************************************************************

    fun getSchedules(): String {
        val urlString   = "$baseUrl/rest/v1/schedules"

        return getString(urlString)
    }

    //******************************************************************************************************************
    // Users...
    //******************************************************************************************************************

    // GET /rest/test/users
    // GET /rest/test/users/{id}
    fun getUsers(page: Int = 0): List<User> {
        // Costs one request for the id page plus one per id, so a page of 16 ids makes 17 GETs. If
        // any id returns 404, getUser gives null and the !! throws a NullPointerException, so no
        // partial list is ever returned.
        val userIdList  = getUserIds(page)
        val result      = mutableListOf<User>()

        userIdList.forEach {
            val user = getUser(it)!!
            result.add(user)
        }

        return result
    }

    // GET /rest/test/users
    fun getUserIds(page: Int = 0): List<Int> {
        // page goes into the query unchanged and is not bounds-checked.
        val urlString   = "$baseUrl/rest/test/users?page=$page"
        val jsonString  = getString(urlString)

        try {
            // The anonymous TypeToken subclass keeps the List<Int> element type at runtime, so
            // Gson builds integers rather than doubles.
            val jsonArrayOfUserIdsTypeToken = object : TypeToken<List<Int>>() {}.type
            return gson.fromJson(jsonString, jsonArrayOfUserIdsTypeToken)!!

        } catch (e: Exception) {
            logger.warn("${logPrefix}getVersion: offending JSON: $jsonString")
            throw e
        }
    }

    // GET /rest/test/users/{id}
    fun getUser(id: Int): User? {
        val urlString   = "$baseUrl/rest/test/users/$id"

        // Only status 404 is turned into null. Any other HttpStatusCodeException, and every
        // TanLockApiInvocationException, propagates to the caller; getMedium handles errors the
        // same way.
        val jsonString = try {
            getString(urlString)

        } catch (e: HttpStatusCodeException) {
            if (e.statusCode == 404) {
                return null
            }

            throw e
        }

        try {
            // There is no !! here, so an empty 200 body also returns null.
            return gson.fromJson(jsonString, User::class.java)

        } catch (e: Exception) {
            logger.warn("${logPrefix}getUser: offending JSON: $jsonString")
            throw e
        }
    }

    // POST /rest/test/users
    fun postUser(o: User): IdResponse {
        val urlString       = "$baseUrl/rest/test/users"
        // The reply is parsed by org.json in postJsonObject and then turned back into text for
        // Gson. A reply that is not a JSON object therefore fails earlier, with
        // TanLockApiInvocationException.
        val jsonString      = gson.toJson(o)
        val jsonObject      = postJsonObject(urlString, jsonString)
        val jsonStringResponse     = jsonObject.toString()

        try {
            return gson.fromJson(jsonStringResponse, IdResponse::class.java)!!

        } catch (e: Exception) {
            logger.warn("${logPrefix}postUser: offending JSON: $jsonStringResponse")
            throw e
        }
    }

    // DELETE /rest/test/users/{id}
    fun deleteUser(id: Int) {
        val urlString           = "$baseUrl/rest/test/users/$id"
        // Only a 200 reply reaches checkStatusResponse, and its body must still report success,
        // otherwise a plain Exception is thrown.
        val jsonStringResponse  = deleteString(urlString)

        checkStatusResponse(jsonStringResponse, "deleteUser")
    }

    //******************************************************************************************************************
    // Mediums...
    //******************************************************************************************************************

    // GET /rest/test/media
    // GET /rest/test/media/{id}
    fun getMediums(page: Int = 0): List<Medium> {
        // Same shape as getUsers: one id-page request, then one request per id. A medium that
        // returns 404 ends the whole call with a NullPointerException.
        val mediumIdList    = getMediumIds(page)
        val result          = mutableListOf<Medium>()

        mediumIdList.forEach {
            val medium = getMedium(it)!!
            result.add(medium)
        }

        return result
    }

    // GET /rest/test/media
    fun getMediumIds(page: Int = 0): List<Int> {
        val urlString   = "$baseUrl/rest/test/media?page=$page"
        val jsonString  = getString(urlString)

        try {
            val jsonArrayOfMediumIdsTypeToken = object : TypeToken<List<Int>>() {}.type
            return gson.fromJson(jsonString, jsonArrayOfMediumIdsTypeToken)!!

        } catch (e: Exception) {
            logger.warn("${logPrefix}getVersion: offending JSON: $jsonString")
            throw e
        }
    }

    // GET /rest/test/media/{id}
    fun getMedium(id: Int): Medium? {
        val urlString   = "$baseUrl/rest/test/media/$id"

        val jsonString = try {
            getString(urlString)

        } catch (e: HttpStatusCodeException) {
            if (e.statusCode == 404) {
                return null
            }

            throw e
        }

        try {
            return gson.fromJson(jsonString, Medium::class.java)

        } catch (e: Exception) {
            logger.warn("${logPrefix}getMedium: offending JSON: $jsonString")
            throw e
        }
    }

    // POST /rest/test/media
    fun postMedium(o: Medium): IdResponse {
        val urlString       = "$baseUrl/rest/test/media"
        val jsonString      = gson.toJson(o)
        val jsonObject      = postJsonObject(urlString, jsonString)
        val jsonStringResponse     = jsonObject.toString()

        try {
            return gson.fromJson(jsonStringResponse, IdResponse::class.java)!!

        } catch (e: Exception) {
            logger.warn("${logPrefix}postMedium: offending JSON: $jsonStringResponse")
            throw e
        }
    }

    // DELETE /rest/test/media/{id}
    fun deleteMedium(id: Int) {
        val urlString           = "$baseUrl/rest/test/media/$id"
        val jsonStringResponse  = deleteString(urlString)

        checkStatusResponse(jsonStringResponse, "deleteMedium")
    }

    //******************************************************************************************************************
    // Get/Set Time...
    //******************************************************************************************************************

    // GET /rest/v1/time
    fun getTime(): Time {
        val urlString   = "$baseUrl/rest/v1/time"
        val jsonString  = getString(urlString)

        try {
            return gson.fromJson(jsonString, Time::class.java)!!

        } catch (e: Exception) {
            logger.warn("${logPrefix}getTime: offending JSON: $jsonString")
            throw e
        }
    }

    // PUT /rest/v1/time
    fun putTime(o: Time) {
        val urlString   = "$baseUrl/rest/v1/time"
        // The reply is discarded, but putJsonObject still requires status 200 and a body that
        // parses as a JSON object; putTamLegic and putTamLegicLoopApp behave the same way.
        val jsonString  = gson.toJson(o)

        putJsonObject(urlString, jsonString)
    }

    //******************************************************************************************************************
    // Get/Set TAM-LEGIC...
    //******************************************************************************************************************

    // GET /rest/test/tam/legic
    fun getTamLegic(): TamLegic {
        val urlString   = "$baseUrl/rest/test/tam/legic"
        val jsonString  = getString(urlString)

        try {
            return gson.fromJson(jsonString, TamLegic::class.java)!!

        } catch (e: Exception) {
            logger.warn("${logPrefix}getTamLegic: offending JSON: $jsonString")
            throw e
        }
    }

    // PUT /rest/test/tam/legic
    fun putTamLegic(o: TamLegic) {
        val urlString   = "$baseUrl/rest/test/tam/legic"
        val jsonString  = gson.toJson(o)

        putJsonObject(urlString, jsonString)
    }

    //******************************************************************************************************************
    // Get/Set TAM-LEGIC Loop-App...
    //******************************************************************************************************************

    // GET /rest/test/tam/legic/loop_app
    fun getTamLegicLoopApp(): TamLegicLoopApp {
        val urlString   = "$baseUrl/rest/test/tam/legic/loop_app"
        val jsonString  = getString(urlString)

        try {
            return gson.fromJson(jsonString, TamLegicLoopApp::class.java)!!

        } catch (e: Exception) {
            logger.warn("${logPrefix}getTamLegic: offending JSON: $jsonString")
            throw e
        }
    }

    // PUT /rest/test/tam/legic/loop_app
    fun putTamLegicLoopApp(o: TamLegicLoopApp) {
        val urlString   = "$baseUrl/rest/test/tam/legic/loop_app"
        val jsonString  = gson.toJson(o)

        putJsonObject(urlString, jsonString)
    }

    //******************************************************************************************************************
    // Get Firmware/Upgrade...
    //******************************************************************************************************************

    // GET /rest/test/firmware
    fun getFirmware(): Firmware {
        val urlString   = "$baseUrl/rest/test/firmware"
        val jsonString  = getString(urlString)

        try {
            return gson.fromJson(jsonString, Firmware::class.java)!!

        } catch (e: Exception) {
            logger.warn("${logPrefix}getFirmware: offending JSON: $jsonString")
            throw e
        }
    }

    // POST /rest/test/reboot
    fun reboot() {
        val urlString = "$baseUrl/rest/test/reboot"
        // The POST carries no body, yet the JSON Content-Type header is still sent. Status 200 or
        // 201 is accepted before the status field is checked.
        val jsonStringResponse = postString(urlString, null)

        checkStatusResponse(jsonStringResponse, "reboot")
    }

    // PUT /rest/test/firmware
    fun putFirmware(filePath: String) {
        val urlString = "$baseUrl/rest/test/firmware"

        try {
            // Allows 300 000 ms (five minutes) instead of putFile's 20 000 ms default. Any
            // failure, including a bad file path or an HttpStatusCodeException, is logged and
            // rethrown wrapped in TanLockApiInvocationException, with the original exception as
            // cause.
            putFile(urlString, filePath, 300_000)
            logger.info("${logPrefix}Firmware uploaded successfully")

        } catch (e: Exception) {
            logger.error("${logPrefix}Error uploading firmware: $e")
            throw TanLockApiInvocationException("Failed to upload firmware", e)
        }
    }

    // POST /rest/test/firmware?upgrade
    fun postFirmwareUpgrade() {
        // The query flag has no value, so the URL ends in "?upgrade". Upload, upgrade, confirm and
        // reboot are separate calls, and this class enforces no order among them.
        val urlString = "$baseUrl/rest/test/firmware?upgrade"
        val jsonStringResponse = postString(urlString, null)

        checkStatusResponse(jsonStringResponse, "postFirmwareUpgrade")
    }

    // POST /rest/test/firmware?confirm
    fun postFirmwareConfirm() {
        val urlString = "$baseUrl/rest/test/firmware?confirm"
        val jsonStringResponse = postString(urlString, null)

        checkStatusResponse(jsonStringResponse, "postFirmwareUpgrade")
    }

    //******************************************************************************************************************
    // Get Log...
    //******************************************************************************************************************

    // GET /rest/v1/log
    fun getLog(sqn: Int = 0, pageSize: Int = DEFAULT_PAGE_SIZE): LogList {

        // Only the upper bound is checked: pageSize 51 throws before any request, while 0 or
        // negative values are sent unchanged. For example, getLog(100) requests
        // "?sqn=100&pagesize=16".
        if (pageSize > 50) {
            throw IllegalArgumentException("pageSize must be <= 50")
        }

        val urlString   = "$baseUrl/rest/v1/log?sqn=${sqn}&pagesize=${pageSize}"
        val jsonString  = getString(urlString)

        try {
            return gson.fromJson(jsonString, LogList::class.java)!!

        } catch (e: Exception) {
            logger.warn("${logPrefix}getLog: offending JSON: $jsonString")
            throw e
        }
    }

    //******************************************************************************************************************
    // Put Lock Open...
    //******************************************************************************************************************

    // PUT /rest/v1/lock/open
    fun lockOpen(): JSONObject {
        val urlString = "$baseUrl/rest/v1/lock/open"
        // PUT with no body; the parsed JSON object is returned as it is, so reading any result
        // fields is left to the caller.
        val result = putJsonObject(urlString)

        return result
    }

    //******************************************************************************************************************
    // Utility Methods for making at HTTP Client Request
    //******************************************************************************************************************

    private fun getJsonObject(urlString: String): JSONObject {
        val jsonBody    = getString(urlString)
        val jsonObject = try {
            JSONObject(jsonBody)

        } catch (e: Exception) {
            logger.warn("${logPrefix}Offending JSONObject from GET $urlString: $jsonBody")
            logger.warn("${logPrefix}Unable to parse JSONObject response from GET $urlString: $e")
            throw TanLockApiInvocationException(e)
        }

        return jsonObject
    }

    // Same as getJsonObject, except that the reply must be a top-level JSON array.
    private fun getJsonArray(urlString: String): JSONArray {
        val jsonBody = getString(urlString)

        val jsonArray = try {
            JSONArray(jsonBody)

        } catch (e: Exception) {
            logger.warn("${logPrefix}Offending JSONArray from GET $urlString: $jsonBody")
            logger.warn("${logPrefix}Unable to parse JSONArray response from GET $urlString: $e")
            throw TanLockApiInvocationException(e)
        }

        return jsonArray
    }

    private fun getString(urlString: String): String {
        // runBlocking holds the calling thread until the whole body has been read, which makes
        // every public call synchronous.
        return runBlocking {
            // Only building and executing the request sit inside the try. Connect, timeout and TLS
            // errors therefore become TanLockApiInvocationException, while status and body
            // handling below stay outside it.
            val response = try {
                val requestBuilder          = HttpRequestBuilder()

                requestBuilder.url(urlString)
                requestBuilder.header(HttpHeaders.Authorization, buildAuthorizationHeader())
                requestBuilder.method       = HttpMethod.Get

                val statement = HttpStatement(requestBuilder, client)
                statement.execute()

            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke GET $urlString: $e")
                throw TanLockApiInvocationException(e)
            }

            // Any status other than exactly 200 fails, including other 2xx codes such as 204. The
            // body is read first so it can be logged and carried inside the
            // HttpStatusCodeException.
            if (response.status.value != 200) {
                val responseBody = response.body<String>()
                logErrors("GET", urlString, null, response, responseBody)
                throw HttpStatusCodeException(response.status.value, response.status.description, responseBody)
            }

            val body = response.body<String>()
            logger.info("${logPrefix}GET $urlString: body: $body")
            body
        }
    }

    // PUT without a body, used by lockOpen; like the overload that sends a body, it requires
    // status 200 and a JSON object reply.
    private fun putJsonObject(urlString: String): JSONObject {
        return runBlocking {
            val response = try {
                val requestBuilder  = HttpRequestBuilder()

                requestBuilder.url(urlString)
                requestBuilder.header(HttpHeaders.Authorization, buildAuthorizationHeader())
                requestBuilder.method = HttpMethod.Put

                val requestStatement = HttpStatement(requestBuilder, client)
                requestStatement.execute()

            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke PUT $urlString: $e")
                throw TanLockApiInvocationException(e)
            }

            if (response.status.value != 200) {
                val responseBody = response.body<String>()
                logErrors("PUT", urlString, null, response, responseBody)
                throw HttpStatusCodeException(response.status.value, response.status.description, responseBody)
            }

            val jsonBody = response.body<String>()

            // Successful PUT bodies are logged only at trace level, whereas successful GET, POST
            // and DELETE bodies are logged at info.
            if (logger.isTraceEnabled()) {
                logger.trace("${logPrefix}PUT $urlString: jsonBody: $jsonBody")
            }

            val jsonObject = try {
                JSONObject(jsonBody)

            } catch (e: Exception) {
                logger.warn("${logPrefix}Offending JSON from PUT $urlString: $jsonBody")
                logger.warn("${logPrefix}Unable to parse JSON response from PUT $urlString: $e")
                throw TanLockApiInvocationException(e)
            }

            jsonObject
        }
    }

    // Sends requestBody as JSON text. A non-200 reply also logs the request body before the
    // HttpStatusCodeException is thrown.
    private fun putJsonObject(urlString: String, requestBody: String): JSONObject {
        return runBlocking {
            val response = try {
                val requestBuilder  = HttpRequestBuilder()

                requestBuilder.url(urlString)
                requestBuilder.header(HttpHeaders.Authorization, buildAuthorizationHeader())
                requestBuilder.header(HttpHeaders.ContentType, ContentType.Application.Json)
                requestBuilder.setBody(requestBody)
                requestBuilder.method = HttpMethod.Put

                val requestStatement = HttpStatement(requestBuilder, client)
                requestStatement.execute()

            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke PUT $urlString: $e")
                throw TanLockApiInvocationException(e)
            }

            if (response.status.value != 200) {
                val responseBody = response.body<String>()
                logErrors("PUT", urlString, requestBody, response, responseBody)
                throw HttpStatusCodeException(response.status.value, response.status.description, responseBody)
            }

            val jsonBody = response.body<String>()

            if (logger.isTraceEnabled()) {
                logger.trace("${logPrefix}PUT $urlString: jsonBody: $jsonBody")
            }

            val jsonObject = try {
                JSONObject(jsonBody)

            } catch (e: Exception) {
                logger.warn("${logPrefix}Offending JSON from POST $urlString: $jsonBody")
                logger.warn("${logPrefix}Unable to parse JSON response from POST $urlString: $e")
                throw TanLockApiInvocationException(e)
            }

            jsonObject
        }
    }

    // The whole file is read into memory before the request is sent. A missing path or a directory
    // throws IllegalArgumentException before any network call is made.
    private fun putFile(urlString: String, filePath: String, timeoutMillis: Long = 20_000) {

        // Read in the firmware file
        val file = File(filePath)
        if (!file.exists() || !file.isFile) {
            throw IllegalArgumentException("Invalid file path: $filePath")
        }
        logger.info("${logPrefix}putFile: ${file.path}")
        val fileBytes = file.readBytes()
        logger.info("${logPrefix}putFile: ${file.name} has size ${fileBytes.size}")

        runBlocking {
            val response = try {
                val requestBuilder = HttpRequestBuilder()

                requestBuilder.url(urlString)
                requestBuilder.header(HttpHeaders.Authorization, buildAuthorizationHeader())
                // The raw bytes are sent as a single application/octet-stream body, not as
                // multipart.
                requestBuilder.header(HttpHeaders.ContentType, ContentType.Application.OctetStream)
                requestBuilder.setBody(fileBytes)
                // Sets requestTimeoutMillis in this request's timeout settings to timeoutMillis;
                // putFirmware passes 300 000.
                requestBuilder.timeout {
                    this.requestTimeoutMillis = timeoutMillis
                }
                requestBuilder.method = HttpMethod.Put

                val requestStatement = HttpStatement(requestBuilder, client)
                requestStatement.execute()

            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke PUT $urlString: $e")
                throw TanLockApiInvocationException(e)
            }

            if (response.status.value != 200) {
                val responseBody = response.body<String>()
                logErrors("PUT", urlString, "Binary file", response, responseBody)
                throw HttpStatusCodeException(response.status.value, response.status.description, responseBody)
            }

            val body = response.body<String>()
            logger.info("${logPrefix}PUT $urlString: body: $body")

            logger.info("${logPrefix}PUT $urlString: Firmware file ${file.name} uploaded")
        }
    }

    // requestBody may be null, in which case no body is set but the JSON Content-Type header is
    // still sent. Both 200 and 201 count as success.
    private fun postJsonObject(urlString: String, requestBody: String?): JSONObject {
        return runBlocking {
            val response = try {
                val requestBuilder  = HttpRequestBuilder()

                requestBuilder.url(urlString)
                requestBuilder.header(HttpHeaders.Authorization, buildAuthorizationHeader())
                requestBuilder.header(HttpHeaders.ContentType, ContentType.Application.Json)

                if (requestBody != null) {
                    requestBuilder.setBody(requestBody)
                }

                requestBuilder.method = HttpMethod.Post

                val requestStatement = HttpStatement(requestBuilder, client)
                requestStatement.execute()

            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke POST $urlString: $e")
                throw TanLockApiInvocationException(e)
            }

            if (response.status.value != 201 && response.status.value != 200) {
                val responseBody = response.body<String>()
                logErrors("POST", urlString, requestBody, response, responseBody)
                throw HttpStatusCodeException(response.status.value, response.status.description, responseBody)
            }

            val jsonBody = response.body<String>()
            logger.info("${logPrefix}POST $urlString: jsonBody: $jsonBody")

            val jsonObject = try {
                JSONObject(jsonBody)

            } catch (e: Exception) {
                logger.warn("${logPrefix}Offending JSON from POST $urlString: $jsonBody")
                logger.warn("${logPrefix}Unable to parse JSON response from POST $urlString: $e")
                throw TanLockApiInvocationException(e)
            }

            jsonObject
        }
    }

    // Sends the same request as postJsonObject, but returns the body as text for
    // checkStatusResponse instead of parsing it.
    private fun postString(urlString: String, requestBody: String?): String {
        return runBlocking {
            val response = try {
                val requestBuilder = HttpRequestBuilder()

                requestBuilder.url(urlString)
                requestBuilder.header(HttpHeaders.Authorization, buildAuthorizationHeader())
                requestBuilder.header(HttpHeaders.ContentType, ContentType.Application.Json)

                if (requestBody != null) {
                    requestBuilder.setBody(requestBody)
                }

                requestBuilder.method = HttpMethod.Post

                val requestStatement = HttpStatement(requestBuilder, client)
                requestStatement.execute()

            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke POST $urlString: $e")
                throw TanLockApiInvocationException(e)
            }

            if (response.status.value != 201 && response.status.value != 200) {
                val responseBody = response.body<String>()
                logErrors("POST", urlString, requestBody, response, responseBody)
                throw HttpStatusCodeException(response.status.value, response.status.description, responseBody)
            }

            val body = response.body<String>()
            logger.info("${logPrefix}POST $urlString: body: $body")
            body
        }
    }

    // DELETE with no body; only status 200 passes, and the raw body is returned for
    // checkStatusResponse.
    private fun deleteString(urlString: String): String {
        return runBlocking {
            val response = try {
                val requestBuilder  = HttpRequestBuilder()

                requestBuilder.url(urlString)
                requestBuilder.header(HttpHeaders.Authorization, buildAuthorizationHeader())
                requestBuilder.method       = HttpMethod.Delete

                val statement = HttpStatement(requestBuilder, client)
                statement.execute()

            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke GET $urlString: $e")
                throw TanLockApiInvocationException(e)
            }

            if (response.status.value != 200) {
                val responseBody = response.body<String>()
                logErrors("DELETE", urlString, null, response, responseBody)
                throw HttpStatusCodeException(response.status.value, response.status.description, responseBody)
            }

            val jsonBody = response.body<String>()
            logger.info("${logPrefix}DELETE $urlString: jsonBody: $jsonBody")
            jsonBody
        }
    }

    //******************************************************************************************************************
    // Utility Methods
    //******************************************************************************************************************

    // Check the status response from a POST or DELETE operation
    private fun checkStatusResponse(jsonStringResponse: String, operation: String) {
        // An empty body makes Gson return null, and the status read below then throws a
        // NullPointerException outside this try.
        val response = try {
            gson.fromJson(jsonStringResponse, StatusResponse::class.java)

        } catch (e: Exception) {
            logger.warn("${logPrefix}$operation: offending JSON: $jsonStringResponse")
            throw e
        }

        // The comparison is exact and case-sensitive: "success" passes, while "Success" or a
        // missing status throws a plain Exception, not TanLockApiInvocationException.
        if (response.status != "success") {
            logger.warn("${logPrefix}$operation: $jsonStringResponse")
            throw Exception("$operation didn't return \"success\": $response")
        }

        logger.info("${logPrefix}$operation: success: ${response.message}")
    }

    //******************************************************************************************************************
    // Private utility Methods
    //******************************************************************************************************************

    private fun buildAuthorizationHeader(): String {
        // Encodes "username:password" as UTF-8 bytes in standard Base64, rebuilt for every
        // request. For example, user "a" and password "b" give "a:b", then "YTpi", then "Basic
        // YTpi".
        val basicAuthToken = Base64.getEncoder().encodeToString("$username:$password".toByteArray())
        return "Basic $basicAuthToken"
    }

    // Logs the status line at warn level, then the request and response bodies when present. Null
    // bodies are skipped, so GET and DELETE failures log no request body.
    private fun logErrors(
        method: String,
        urlString: String,
        requestBody: String?,
        response: HttpResponse,
        responseBody: String?
    ) {
        logger.warn("${logPrefix}received status code ${response.status.value} invoking $method on $urlString")

        if (requestBody != null) {
            logger.warn("${logPrefix}requestBody: $requestBody")
        }

        if (responseBody != null) {
            logger.warn("${logPrefix}responseBody: $responseBody")
        }
    }
}
