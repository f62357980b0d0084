/*
 * Checks how the TANlock platform is registered in DevPlatformInfo: its software update validator
 * and filename parser, its device creation templates, its message texts, and the doors its door
 * template generates. All tests share one in-memory H2 database through the DbFacade in the
 * companion object, which is closed once after the last test. DB_CLOSE_DELAY=-1 keeps that
 * database alive when its last connection closes, so the door test can read back in a fresh
 * session what an earlier session committed.
 */
package z9.platform.fath.tanlock

import java.io.File
import java.text.ParseException
import org.joda.time.DateTimeZone
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.db.DbFacade
import z9.drivers.fath.tanlock.Messages
import z9.drivers.fath.tanlock.om.TanLockDoorDevModConfig
import z9.om.Node
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.softwareupdate.SoftwareUpdate
import z9.platform.AlwaysValidSoftwareUpdateFileValidator
import z9.platform.DevPlatformInfo

class TanLockPlatformTest {
    companion object {
        private val db = DbFacade("jdbc:h2:mem:platformtest;DB_CLOSE_DELAY=-1")

        @AfterAll @JvmStatic
        fun close() = db.close()
    }

    private val info = DevPlatformInfo.forDevPlatform(DevPlatform.FATH_TANLOCK)

    @Test
    fun registrationGivesTheFactoryForBothTemplateTypes() {
        assertTrue(info.softwareUpdateFileValidatorFactory is TanLockSoftwareUpdateFileValidatorFactory)
        // Every entry of DevCreationTemplateType, whether a door or a controller type, must yield
        // the TANlock template data class.
        for (type in DevCreationTemplateType.entries) {
            val factory = info.createDevCreationTemplateDataFactory(type)
            val data = factory.createTemplateData(1L, "en", factory.createDevCreationTemplateParams(type), listOf())
            assertTrue(data is DevCreationTemplateData_FATH_TANLOCK)
        }
    }

    @Test
    fun firmwareFileCheckForLockDoorsOnly() {
        val factory = info.softwareUpdateFileValidatorFactory
        // For the door DevMod, the validator accepts even a path that does not exist. The
        // controller DevMod gets neither a validator nor a parser.
        val validator = factory.createSoftwareUpdateFileValidator(DevMod.DOOR_FATH_TANLOCK, null)
        assertTrue(validator is AlwaysValidSoftwareUpdateFileValidator && validator.isValid(File("any")))
        assertNull(factory.createSoftwareUpdateFileValidator(DevMod.IO_CONTROLLER_FATH_TANLOCK_API_PLACEHOLDER, null))
        assertNull(factory.createSoftwareUpdateFilenameParser(DevMod.IO_CONTROLLER_FATH_TANLOCK_API_PLACEHOLDER))

        val parser = factory.createSoftwareUpdateFilenameParser(DevMod.DOOR_FATH_TANLOCK)!!
        val update = SoftwareUpdate()
        // The version is the three-part number: "lock_1.2.3_rc4.bin" gives "1.2.3", and the "_rc4"
        // suffix is dropped.
        parser.parse("lock_1.2.3_rc4.bin", update)
        assertEquals("1.2.3", update.versionNumber)
        // A ".zip" extension and a two-part version both throw ParseException. After each failure,
        // the version parsed earlier must be left unchanged.
        for (bad in listOf("lock_1.2.4.zip", "lock_1.2.bin")) {
            assertThrows(ParseException::class.java) { parser.parse(bad, update) }
            assertEquals("1.2.3", update.versionNumber)
        }
    }

    @Test
    fun messageTextForTheAuthLogAndTheResultsDeniedAsExternal() {
        // Each key is prefixed with "TanLock." and must give non-blank text. The key is passed as
        // the assertion message, so a failure names it.
        for (key in listOf("LogName.AUTH", "AuthResult.WRONG_TYPE", "AuthResult.NOT_START", "AuthResult.REJECT", "AuthResult.CHAIN_TIMEOUT"))
            assertTrue(Messages.getString("TanLock.$key").isNotBlank(), key)
        assertFalse(Messages.hasString(null, "TanLock.LogName.NO_SUCH_NAME"))
    }

    @Test
    fun doorsFromTheTemplateUnderAController() {
        val session = db.openSession()
        session.beginTransaction()
        val node = Node().also { session.save(it) }
        val controller = Controller().also { it.name = "Lock Controller"; session.save(it) }
        // Doors generated under this controller must take its time zone rather than the default
        // one.
        val zoned = Controller().also { it.name = "Zoned"; it.timeZone = "Europe/Berlin"; session.save(it) }
        // This existing door already holds the name the template gives an unnamed door under "Lock
        // Controller". The third generated door must therefore get the " (2)" suffix.
        Door().also { it.name = "Lock Controller Door"; session.save(it) }
        val factory = info.createDevCreationTemplateDataFactory(DevCreationTemplateType.DOOR_FATH_TANLOCK)
        val params = factory.createDevCreationTemplateParams(DevCreationTemplateType.DOOR_FATH_TANLOCK)
        // Three doors but only two names: "Front" and "Back" are used first, and the third door
        // falls back to the name derived from the controller.
        params.quantity = 3
        params.doorNames = listOf("Front", "Back")
        val result = factory.createTemplateData(node.unid!!.toLong(), "en", params, listOf()).generateData(session, node, controller, null)
        result.devs.forEach { session.save(it) }
        // Default params must produce exactly one door, which single() enforces. This door is
        // never saved, so it cannot show up in the later query.
        val zonedDoor = factory.createTemplateData(node.unid!!.toLong(), "en", factory.createDevCreationTemplateParams(DevCreationTemplateType.DOOR_FATH_TANLOCK), listOf())
            .generateData(session, node, zoned, null).devs.single()
        assertEquals("Europe/Berlin", zonedDoor.timeZone)
        // The commit comes before the check session opens, so that session reads the saved doors
        // from the database.
        DbFacade.flushAndCommit(session)
        session.close()

        val check = db.openSession()
        @Suppress("UNCHECKED_CAST")
        val doors = check.createQuery("from Door d where d.physicalParent.unid = :c order by d.unid").setParameter("c", controller.unid).list() as List<Door>
        assertEquals(listOf("Front", "Back", "Lock Controller Door (2)"), doors.map { it.name })
        for (door in doors) {
            assertTrue(door.enabled)
            assertEquals(DevMod.DOOR_FATH_TANLOCK, door.devMod)
            assertEquals(DevPlatform.FATH_TANLOCK, door.devPlatform)
            // The controller has no time zone set, so its doors fall back to Joda's default zone.
            assertEquals(DateTimeZone.getDefault().id, door.timeZone)
            val config = door.devModConfig as TanLockDoorDevModConfig
            // The expected default reader flags, in order: simpleUid on, LEGIC FS UID and Inside
            // Secure UID off, loop app card on and in production.
            assertEquals(listOf(true, false, false, true, true), listOf(config.simpleUid, config.legicFsUid, config.insideSecureUid, config.loopAppCard, config.loopAppIsProduction))
        }
        check.close()
    }

    @Test
    fun controllerTemplateIsRefusedByTheLicenceCheck() {
        val session = db.openSession()
        val factory = info.createDevCreationTemplateDataFactory(DevCreationTemplateType.IO_CONTROLLER_FATH_TANLOCK_API_PLACEHOLDER)
        val data = factory.createTemplateData(1L, "en", factory.createDevCreationTemplateParams(DevCreationTemplateType.IO_CONTROLLER_FATH_TANLOCK_API_PLACEHOLDER), listOf())
        // The licence check refuses the controller template with a SecurityException. The count
        // below confirms that no controller with that DevMod was written.
        assertThrows(SecurityException::class.java) { data.generateData(session, Node(), Controller(), null) }
        assertEquals(0L, session.createQuery("select count(*) from Controller c where c.devMod = :m").setParameter("m", DevMod.IO_CONTROLLER_FATH_TANLOCK_API_PLACEHOLDER).uniqueResult())
        session.close()
    }
}
