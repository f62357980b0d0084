/*
 * Runs the whole driver end to end. Each test starts a TanLockDeviceStandIn lock on a loopback
 * port, then a Z9Daemon over a fresh in-memory database whose site points at that lock, then the
 * driver. It watches the effects through its own TanLockApi client and the database. Changes go
 * into the database through inTx. Because the driver works asynchronously, every check after a
 * change polls through await. stop tears down the driver, lock and database after each test.
 */
package z9.drivers.fath.tanlock

import java.io.File
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import kotlin.math.abs
import org.hibernate.Session
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import standin.TanLockDeviceStandIn
import z9.daemon.Z9Daemon
import z9.db.DbFacade
import z9.drivers.fath.tanlock.api.TanLockApi
import z9.drivers.fath.tanlock.api.om.Medium
import z9.drivers.fath.tanlock.api.om.TamLegic
import z9.drivers.fath.tanlock.api.om.Time
import z9.drivers.fath.tanlock.api.om.User
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.CredTemplate
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.DoorAccessPrivElement
import z9.om.cred.priv.PrivBinding
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.state.ActivityState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.evt.EvtSubCode

/** TanLockDriver run by the host stand-in (Z9Daemon) against the lock stand-in on loopback. */
class TanLockDriverTest {
    private lateinit var lock: TanLockDeviceStandIn
    private lateinit var db: DbFacade
    private lateinit var daemon: Z9Daemon
    private lateinit var api: TanLockApi
    private var doorUnid = 0
    /**
     * Holds firmware files written by firmwareFile and serves as the daemon's software update
     * path.
     */
    private val tempDir = Files.createTempDirectory("tanlock").toFile()

    private fun startLock(https: Boolean = false) {
        // Port 0 lets the OS pick a free port; lock.port and lock.baseUrl then give the real one.
        lock = TanLockDeviceStandIn(0, TanLockApi.DEFAULT_USERNAME, TanLockApi.DEFAULT_PASSWORD, https).start()
        api = TanLockApi(lock.baseUrl, TanLockApi.DEFAULT_USERNAME, TanLockApi.DEFAULT_PASSWORD, true, "[test] ")
    }

    private fun start(https: Boolean = false, beforeDriver: (Session) -> Unit = {}) {
        // Skips starting the lock when a test already started it to seed users and media before
        // the driver runs.
        if (!::lock.isInitialized) startLock(https)
        // A nanoTime suffix gives each start its own database, so nothing carries over from an
        // earlier test.
        db = DbFacade("jdbc:h2:mem:driver${System.nanoTime()};DB_CLOSE_DELAY=-1")
        daemon = Z9Daemon(db)
        daemon.daemonConfig.softwareUpdateConfig.softwareUpdatePath = tempDir.path
        // Site pointing at the lock, with one holder whose card '1a2b3c' the tests later expect to
        // find as a lock medium.
        daemon.setUpSiteIfEmpty("127.0.0.1:${lock.port}", https, "Ann", "1a2b3c")
        // beforeDriver runs in the same transaction, so its holders and doors exist before the
        // driver's first sync.
        inTx { doorUnid = door(it).unid!!; beforeDriver(it) }
        daemon.startDriver()
    }

    @AfterEach
    fun stop() {
        daemon.driver?.stop()
        lock.stop()
        db.close()
    }

    private fun <T> inTx(block: (Session) -> T): T {
        val session = db.openSession()
        try {
            session.beginTransaction()
            return block(session).also { DbFacade.flushAndCommit(session) }
        } finally {
            db.closeSession(session)
        }
    }

    private fun await(what: String, timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        // A condition that throws, for instance while the lock is unreachable or the driver has no
        // state yet, counts as not met. It is retried every 200 ms until the timeout fails the
        // test.
        while (!runCatching(condition).getOrDefault(false)) {
            if (System.currentTimeMillis() > end) fail<Unit>("timed out waiting for $what")
            Thread.sleep(200)
        }
    }

    private fun door(s: Session) = s.createQuery("from Door d where d.name = 'Lock 1'").uniqueResult() as Door
    private fun holder(s: Session, name: String) = s.createQuery("from CredHolder h where h.name = :n").setParameter("n", name).uniqueResult() as CredHolder
    private fun state(aspect: Any, unid: Int = doorUnid) = db.getDevAspectState(unid, aspect)
    /**
     * Maps each medium's data to its user's name, or to null when the user is gone, so one
     * comparison covers both media and their owners.
     */
    private fun media() = api.getMediums().associate { it.data to api.getUser(it.userId)?.name }

    @Suppress("UNCHECKED_CAST")
    private fun evts(code: EvtCode) = inTx { it.createQuery("from Evt e where e.evtCode = :c order by e.seqNo").setParameter("c", code).list() as List<Evt> }

    /**
     * The binding is on the holder, and by default it grants the door directly. uniqueResult needs
     * exactly one CredTemplate in the database.
     */
    private fun addHolder(s: Session, name: String, card: String, bind: (PrivBinding) -> Unit = { it.devAsDoorAccessPriv = door(s) }) {
        val holder = CredHolder().also { it.name = name; it.allowedPrivTypes.door = true; s.save(it) }
        Cred().also {
            it.credHolder = holder; it.allowedPrivTypes.door = true; it.cardPin = CardPin(BigInteger(card, 16), null, null)
            it.credTemplate = s.createQuery("from CredTemplate").uniqueResult() as CredTemplate
            s.save(it)
        }
        s.save(PrivBinding().also { it.credHolder = holder; bind(it) })
    }

    private fun addDoor(s: Session, address: String, username: String?) = s.save(Door().also {
        it.name = address; it.devMod = DevMod.DOOR_FATH_TANLOCK; it.address = address; it.username = username; it.password = "x"
    }) as Int

    /**
     * POSTs the card data to the lock's control path as if it were presented at the reader, and
     * expects 200.
     */
    private fun present(card: String) {
        val connection = URL("${lock.baseUrl}/standin/present?data=$card").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        assertEquals(200, connection.responseCode)
    }

    @Test
    fun connectSetsTheLockUpAndReportsOnline() {
        val doors = ArrayList<Int>()
        // Adds four more doors: an empty address, a closed port with no username, an invalid
        // address and a tunnel address. The last await expects NETWORK, AUTHENTICATION, NETWORK
        // and NETWORK as their offline reasons, in that order.
        start { s -> listOf("" to "u", "127.0.0.1:1" to null, "bad address!" to "u", "tunnel:lock7" to "u").forEach { doors.add(addDoor(s, it.first, it.second)) } }
        await("DOOR_ONLINE") { evts(EvtCode.DOOR_ONLINE).isNotEmpty() }
        // Once online, the driver has set the lock clock and written the default TAM-LEGIC and
        // loop app settings.
        assertTrue(api.getTime().set!!)
        assertEquals(TamLegic(true, false, false, true), api.getTamLegic())
        assertEquals(true, api.getTamLegicLoopApp().isProduction)
        assertEquals(listOf(CommState.ONLINE, CommEncryptionState.UNENCRYPTED, "1.0.0", api.getVersion().board),
            listOf(state(CommState::class.java), state(CommEncryptionState::class.java), state(DevAspect.SOFTWARE_VERSION), state(DevAspect.EXTERNAL_0)))
        await("offline reasons") { doors.map { state(CommOfflineReason::class.java, it) } == listOf(CommOfflineReason.NETWORK, CommOfflineReason.AUTHENTICATION, CommOfflineReason.NETWORK, CommOfflineReason.NETWORK) }
    }

    @Test
    fun connectOverHttpsChecksTheLockCertificate() {
        start(https = true)
        await("untrusted certificate refused") { state(CommState::class.java) == CommState.OFFLINE }
        TanLockDeviceStandIn.trustItsCertificate()
        try {
            await("online over https") { state(CommEncryptionState::class.java) == CommEncryptionState.ENCRYPTED && state(CommState::class.java) == CommState.ONLINE }
        } finally {
            // Clears the trust store properties so later tests in the same JVM do not inherit
            // them.
            listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType").forEach(System::clearProperty)
        }
    }

    @Test
    fun keepingTheConnectionResetsADriftedClock() {
        start()
        await("clock set") { api.getTime().set == true }
        // Puts the lock clock an hour behind; the driver must bring it back to within 5 seconds of
        // host time.
        api.putTime(Time(time = (System.currentTimeMillis() / 1000).toInt() - 3600, sync = 1))
        await("clock reset") { abs(api.getTime().time - System.currentTimeMillis() / 1000) < 5 }
    }

    @Test
    fun cacheAndConnectSyncOfALockWithUnknownUsersAndMedia() {
        lateinit var known: TanLockApiCache
        startLock()
        val userId = api.postUser(User(null, "Stale", true)).id
        val mediumId = api.postMedium(Medium(null, "5e", userId, 2)).id
        start()
        // The cast or the lookup fails until the door is online with a cache, so await keeps
        // retrying.
        await("cache loaded") { runCatching { known = (daemon.driver as TanLockDriver).getOnlineDoorStateByUnid(doorUnid).cache as TanLockApiCache }.isSuccess }
        assertEquals("Stale", known.getUser(userId)?.name)
        assertEquals("5e", known.getMedium(mediumId)?.data)
        // After loading them into its cache, the driver deletes the unknown user and medium, then
        // syncs the site's holder.
        await("unknown user and medium deleted") { api.getUser(userId) == null && api.getMedium(mediumId) == null }
        await("known holder synced") { media() == mapOf("1a2b3c" to "Ann") }
    }

    @Test
    fun holdersAndCardsAreSyncedToTheLock() {
        start { addHolder(it, "Bob", "bb01") }
        await("two users with their media") { media() == mapOf("1a2b3c" to "Ann", "bb01" to "Bob") }
        inTx { holder(it, "Ann").name = "Ann B" }
        // Renaming the holder updates its user in place: the user count stays 2 and the medium
        // still points at the renamed user.
        await("renamed user, medium re-pointed") { media() == mapOf("1a2b3c" to "Ann B", "bb01" to "Bob") && api.getUsers().size == 2 }
        inTx { it.delete(holder(it, "Bob")) }
        await("deleted holder's user and medium gone") { media() == mapOf("1a2b3c" to "Ann B") && api.getUsers().size == 1 }
    }

    @Test
    fun takingTheDoorOutOfThePrivDeletesTheMedium() {
        start { s ->
            val priv = DoorAccessPriv().also { it.elements.add(DoorAccessPrivElement().also { e -> e.door = door(s) }); s.save(it) }
            addHolder(s, "Cy", "cc01") { it.priv = priv }
        }
        await("medium granted by the priv") { media()["cc01"] == "Cy" }
        // Emptying the priv's elements withdraws the door, so only that holder's medium should go.
        inTx { (it.createQuery("from DoorAccessPriv").uniqueResult() as DoorAccessPriv).elements.clear() }
        await("medium deleted") { "cc01" !in media() && media()["1a2b3c"] == "Ann" }
    }

    @Test
    fun aRefusedMediumIsLoggedAndTheSyncGoesOn() {
        start()
        await("Ann synced") { media()["1a2b3c"] == "Ann" }
        // After the holder's user is deleted on the lock directly, the holder's new card is
        // expected to be absent from the lock, while the next holder still syncs.
        api.deleteUser(api.getUsers().single().id!!)
        inTx { s ->
            holder(s, "Ann").creds.single().cardPin = CardPin(BigInteger("1a2b3d", 16), null, null)
            addHolder(s, "Dan", "dd01")
        }
        await("the next holder synced after the refused medium") { media() == mapOf("dd01" to "Dan") }
        inTx { s ->
            holder(s, "Ann").creds.single().allowedPrivTypes.door = false
            addHolder(s, "Eve", "ee01")
        }
        await("the refused medium forgotten, not deleted again") { media() == mapOf("dd01" to "Dan", "ee01" to "Eve") }
    }

    @Test
    fun lockLogsBecomeEventsOnceEvenAfterARestart() {
        start()
        await("Ann synced") { media()["1a2b3c"] == "Ann" }
        present("1a2b3c")
        present("ffff01")
        await("granted and denied") { evts(EvtCode.DOOR_ACCESS_GRANTED).size == 1 && evts(EvtCode.DOOR_ACCESS_DENIED).size == 1 }
        assertEquals("Ann", evts(EvtCode.DOOR_ACCESS_GRANTED).single().credHolder.name)
        val denied = evts(EvtCode.DOOR_ACCESS_DENIED).single()
        assertEquals(listOf(EvtSubCode.ACCESS_DENIED_UNKNOWN_CRED_NUM, BigInteger("ffff01", 16)), listOf(denied.evtSubCode, denied.evtCredRef.credNum))
        await("relocked") { evts(EvtCode.DOOR_LOCKED).size == 1 }
        // Counts all events, waits six seconds and expects the count unchanged, so logs already
        // turned into events are not converted again.
        val count = inTx { it.createQuery("select count(*) from Evt").uniqueResult() }
        Thread.sleep(6_000)
        assertEquals(count, inTx { it.createQuery("select count(*) from Evt").uniqueResult() })

        // After a driver restart, only the new card presentation adds an event; the startup and
        // denial logs are not replayed.
        daemon.driver.stop()
        daemon.startDriver()
        present("1a2b3c")
        await("granted again after the restart") { evts(EvtCode.DOOR_ACCESS_GRANTED).size == 2 }
        assertEquals(1, evts(EvtCode.LOCK_STARTUP).size)
        assertEquals(1, evts(EvtCode.DOOR_ACCESS_DENIED).size)
    }

    @Test
    fun deviceStateIsRecorded() {
        start()
        await("state polled") { state(DevAspect.MAC_ADDRESS) != null }
        val info = api.getInfo()
        // MAC address, serial number and versions come from the lock's info and version calls, and
        // both door-unlocked and door-open read INACTIVE.
        assertEquals(listOf(info.network.macaddr, info.device.serialno, info.version.software, api.getVersion().board, ActivityState.INACTIVE, ActivityState.INACTIVE),
            listOf(DevAspect.MAC_ADDRESS, DevAspect.SERIAL_NUMBER, DevAspect.SOFTWARE_VERSION, DevAspect.EXTERNAL_0, DevAspect.DOOR_UNLOCKED, DevAspect.DOOR_OPEN).map { state(it) })
    }

    @Test
    fun unlockCommandOpensTheLock() {
        start()
        await("online") { state(CommState::class.java) == CommState.ONLINE }
        daemon.command("unlock")
        await("unlocked, then locked") { evts(EvtCode.DOOR_UNLOCKED).size == 1 && evts(EvtCode.DOOR_LOCKED).size == 1 }
        // The unlock event must come before the relock in sequence order.
        assertTrue(evts(EvtCode.DOOR_UNLOCKED)[0].seqNo!! < evts(EvtCode.DOOR_LOCKED)[0].seqNo!!)
    }

    @Test
    fun rebootCommandRestartsTheLock() {
        start()
        await("first startup") { evts(EvtCode.LOCK_STARTUP).size == 1 }
        daemon.command("reboot")
        await("second startup") { evts(EvtCode.LOCK_STARTUP).size == 2 }
    }

    private fun firmwareFile(name: String, content: String) = File(tempDir, name).also { it.writeText(content) }

    @Test
    fun softwareUpdateCommandUpdatesTheLock() {
        start()
        await("online") { state(CommState::class.java) == CommState.ONLINE }
        // The update goes through a reboot, hence the 90 s wait. Afterwards the event data is the
        // file name, and the running firmware is 1.2.4 and confirmed.
        daemon.command("update " + firmwareFile("lock_1.2.4.bin", "TANlock firmware 1.2.4"))
        await("SOFTWARE_UPDATE", 90_000) { evts(EvtCode.SOFTWARE_UPDATE).isNotEmpty() }
        assertEquals("lock_1.2.4.bin", evts(EvtCode.SOFTWARE_UPDATE).single().data)
        assertEquals("1.2.4", state(DevAspect.SOFTWARE_VERSION))
        val firmware = api.getFirmware()
        assertEquals(listOf("1.2.4", true), listOf(firmware.running!!.version, firmware.runningConfirmed))
    }

    @Test
    fun softwareUpdateFailsOnARefusedImageAndWaitsForAConfirmedOne() {
        start()
        await("online") { state(CommState::class.java) == CommState.ONLINE }
        // An image without a version string is refused, giving one failed event.
        daemon.command("update " + firmwareFile("lock_1.2.5.bin", "no version inside"))
        await("SOFTWARE_UPDATE_FAILED") { evts(EvtCode.SOFTWARE_UPDATE_FAILED).size == 1 }

        // Upgrades the lock directly and reboots without confirming, so the lock runs an
        // unconfirmed image.
        api.putFirmware(firmwareFile("lock_1.2.6.bin", "1.2.6").path)
        api.postFirmwareUpgrade()
        api.reboot()
        // With unconfirmed firmware running, the next update must not proceed: after 3 s the spare
        // image is still 1.0.0, and no update event of either kind has been added.
        daemon.command("update " + firmwareFile("lock_1.2.7.bin", "1.2.7"))
        Thread.sleep(3_000)
        assertEquals("1.0.0", api.getFirmware().spare!!.version)
        assertEquals(1, evts(EvtCode.SOFTWARE_UPDATE_FAILED).size)
        assertTrue(evts(EvtCode.SOFTWARE_UPDATE).isEmpty())
    }

    @Test
    fun lockControllersAreOnline() {
        start()
        val first = inTx { (it.createQuery("from Controller").uniqueResult() as Controller).unid!! }
        await("controller online at start") { state(CommState::class.java, first) == CommState.ONLINE }
        // A controller inserted while the driver runs must also be reported online.
        val inserted = inTx { it.save(Controller().also { c -> c.name = "Second"; c.devMod = DevMod.IO_CONTROLLER_FATH_TANLOCK_API_PLACEHOLDER }) as Int }
        await("inserted controller online") { state(CommState::class.java, inserted) == CommState.ONLINE }
    }
}
