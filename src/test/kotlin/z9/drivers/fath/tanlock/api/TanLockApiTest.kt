/*
 * Checks each TanLockApi call against a fresh TanLockDeviceStandIn lock, started for every test
 * and stopped after it, so ids and log sequence numbers start anew. Cards are presented through
 * the lock's control path to produce log entries. The error cases check which exception type and
 * HTTP status each failure surfaces as.
 */
package z9.drivers.fath.tanlock.api

import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.TanLockDeviceStandIn
import z9.drivers.fath.tanlock.api.om.*
import z9.webserver.HttpStatusCodeException

/** TanLockApi against a fresh in-process lock stand-in per test. */
class TanLockApiTest {
    private lateinit var lock: TanLockDeviceStandIn
    private lateinit var api: TanLockApi

    private fun api(baseUrl: String, password: String = TanLockApi.DEFAULT_PASSWORD, trustAll: Boolean = false) =
        TanLockApi(baseUrl, TanLockApi.DEFAULT_USERNAME, password, trustAll, "[test] ")

    @BeforeEach
    fun startLock() {
        // Port 0 picks a free port; false starts the lock on plain HTTP.
        lock = TanLockDeviceStandIn(0, TanLockApi.DEFAULT_USERNAME, TanLockApi.DEFAULT_PASSWORD, false).start()
        api = api(lock.baseUrl)
    }

    @AfterEach
    fun stopLock() = lock.stop()

    /** Presents a card at the stand-in's control path; returns its answer. */
    private fun present(hex: String): String {
        val c = URI("${lock.baseUrl}/standin/present?data=$hex").toURL().openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        return c.inputStream.bufferedReader().use { it.readText() }
    }

    /**
     * The first info value of a log entry, such as the AUTH result code or the LAL_LOCKED flag.
     */
    private fun firstInfo(log: Log) = (log.info as List<*>)[0]

    @Test
    fun `info, version, state, timezone and schedules`() {
        val info = api.getInfo()
        assertTrue(info.sensor.lock)
        assertEquals("1.0.0", info.version.software)
        assertEquals("1.0.0", api.getVersion().version)
        // getState, getTimezone and getSchedules return raw text, so they are checked by
        // substring.
        assertTrue(api.getState().contains("\"lock\":true"))
        assertTrue(api.getTimezone().contains("UTC"))
        assertEquals("[]", api.getSchedules().trim())

        val tls = TanLockDeviceStandIn(0, TanLockApi.DEFAULT_USERNAME, TanLockApi.DEFAULT_PASSWORD, true).start()
        try {
            // trustAll true lets the client accept the TLS lock's certificate.
            assertEquals("1.0.0", api(tls.baseUrl, trustAll = true).getVersion().version)
        } finally {
            tls.stop()
        }
    }

    @Test
    fun users() {
        val ann = api.postUser(User(null, "Ann", true)).id
        val bob = api.postUser(User(null, "Bob", false)).id
        // Ids come back in creation order.
        assertEquals(listOf(ann, bob), api.getUserIds())
        assertEquals(User(ann, "Ann", true), api.getUser(ann))
        assertEquals(User(bob, "Bob", false), api.getUser(bob))
        api.deleteUser(ann)
        assertEquals(listOf(bob), api.getUserIds())
        // A deleted or never-created id gives null rather than an exception.
        assertNull(api.getUser(ann))
        assertNull(api.getUser(999))
    }

    @Test
    fun media() {
        val user = api.postUser(User(null, "Ann", true)).id
        val m1 = api.postMedium(Medium(null, "AABB", user, MediumType.SIMPLE_UID)).id
        val m2 = api.postMedium(Medium(null, "CCDD", user, MediumType.LEGIC_FS_UID)).id
        assertEquals(listOf(m1, m2), api.getMediumIds())
        assertEquals(Medium(m1, "AABB", user, MediumType.SIMPLE_UID), api.getMedium(m1))
        assertEquals(Medium(m2, "CCDD", user, MediumType.LEGIC_FS_UID), api.getMedium(m2))
        api.deleteMedium(m1)
        assertEquals(listOf(m2), api.getMediumIds())
        assertNull(api.getMedium(m1))
        // A medium naming a user the lock does not have is rejected with status 400.
        val e = assertThrows(HttpStatusCodeException::class.java) {
            api.postMedium(Medium(null, "EEFF", 999, MediumType.SIMPLE_UID))
        }
        assertEquals(400, e.statusCode)
    }

    @Test
    fun time() {
        assertEquals(false, api.getTime().set)
        val now = (System.currentTimeMillis() / 1000).toInt()
        api.putTime(Time(time = now, sync = 1))
        val time = api.getTime()
        assertEquals(true, time.set)
        // The lock clock may have moved up to 2 seconds past the value set.
        assertTrue(time.time - now in 0..2, "time ${time.time} vs $now")
    }

    @Test
    fun `TAM-LEGIC and loop app`() {
        val legic = TamLegic(true, false, true, false)
        api.putTamLegic(legic)
        assertEquals(legic, api.getTamLegic())
        api.putTamLegicLoopApp(TamLegicLoopApp(true))
        assertEquals(TamLegicLoopApp(true, true), api.getTamLegicLoopApp())
    }

    @Test
    fun firmware(@TempDir dir: File) {
        val image = File(dir, "lock_1.2.3.bin")
        // The version string sits among other bytes, and the lock reads 1.2.3 from it for the
        // spare slot.
        image.writeBytes(byteArrayOf(0, 1, 2) + "TANlock firmware 1.2.3".toByteArray() + ByteArray(64))
        api.putFirmware(image.path)
        assertEquals("1.2.3", api.getFirmware().spare?.version)
        api.postFirmwareUpgrade()
        // Upgrade then reboot makes the spare image the running one, which stays unconfirmed until
        // postFirmwareConfirm.
        api.reboot()
        val firmware = api.getFirmware()
        assertEquals("1.2.3", firmware.running?.version)
        assertEquals(false, firmware.runningConfirmed)
        api.postFirmwareConfirm()
        assertEquals(true, api.getFirmware().runningConfirmed)
        // A missing image file gives TanLockApiInvocationException rather than an HTTP status.
        assertThrows(TanLockApiInvocationException::class.java) { api.putFirmware(File(dir, "missing.bin").path) }
    }

    @Test
    fun `log pages by sqn`() {
        repeat(4) { assertTrue(present("EEFF").contains("10")) } // MEDIUM_NOT_FOUND: 2 entries each
        val seen = mutableListOf<Log>()
        var sqn = 0
        var pages = 0
        while (true) {
            val page = api.getLog(sqn, 4)
            // 9 entries in all: one STARTUP plus two for each of the four cards.
            assertEquals(9, page.total)
            if (page.entries.isEmpty()) break
            assertTrue(page.size <= 4)
            seen += page.entries
            // The next page starts one past the last sqn seen; an empty page ends the loop.
            sqn = page.entries.last().sqn + 1
            pages++
        }
        assertTrue(pages > 1)
        assertEquals((1..9).toList(), seen.map { it.sqn })
        assertEquals("STARTUP", seen.first().name)
        assertEquals(listOf("MEDIUM_INPUT", "AUTH"), seen.takeLast(2).map { it.name })
        assertEquals(10, (firstInfo(seen.last()) as Number).toInt())
        assertThrows(IllegalArgumentException::class.java) { api.getLog(0, 51) }
    }

    @Test
    fun `lockOpen unlocks and relocks`() {
        assertEquals("success", api.lockOpen().getString("status"))
        // Collects the flag of every LAL_LOCKED entry so far.
        fun locked() = api.getLog(0, 50).entries.filter { it.name == "LAL_LOCKED" }.map { firstInfo(it) }
        assertEquals(listOf(false), locked())
        assertFalse(api.getInfo().sensor.lock)
        Thread.sleep(1000)
        // About a second after opening, the lock relocks and logs a second LAL_LOCKED.
        assertEquals(listOf(false, true), locked())
        assertTrue(api.getInfo().sensor.lock)
    }

    @Test
    fun `wrong password gives 401`() {
        val e = assertThrows(HttpStatusCodeException::class.java) { api(lock.baseUrl, "wrong").getVersion() }
        assertEquals(401, e.statusCode)
    }

    @Test
    fun `unreachable port gives TanLockApiInvocationException`() {
        // Binds and closes a socket to find a free port, so nothing listens there when the client
        // connects.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertThrows(TanLockApiInvocationException::class.java) { api("http://127.0.0.1:$closedPort").getVersion() }
    }
}
