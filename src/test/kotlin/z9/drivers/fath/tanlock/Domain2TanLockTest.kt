/*
 * Checks how Domain2TanLock turns database objects into lock API objects and lock logs into
 * events, using one in-memory H2 database shared by all tests. Before any test runs, the companion
 * saves one door and a group holding it. Each test saves holders, creds, templates and bindings
 * through card, then converts them in fresh sessions through medium and user, or passes hand-built
 * Log records to toEvtBuilder. Objects that must not reach the lock are expected to throw
 * SkipDomainObjectException, and data that cannot be encoded UnconvertableDomainObjectException.
 */
package z9.drivers.fath.tanlock

import java.math.BigInteger
import java.util.Date
import org.hibernate.Session
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import z9.db.DbFacade
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.fath.tanlock.api.om.Log
import z9.drivers.fath.tanlock.api.om.Medium
import z9.drivers.fath.tanlock.api.om.TamLegic
import z9.drivers.fath.tanlock.api.om.TamLegicLoopApp
import z9.drivers.fath.tanlock.api.om.User
import z9.drivers.fath.tanlock.om.TanLockDoorDevModConfig
import z9.om.cred.CardPin
import z9.om.cred.CardPinTemplate
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.cred.CredTechnology.ANY2ANY_LOOP
import z9.om.cred.dataformat.DataFormatField.CRED_NUM
import z9.om.cred.dataformat.DataFormatField.FACILITY_CODE
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.dataformat.binary.FieldBinaryElement
import z9.om.cred.datalayout.basic.BasicDataLayout
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.DoorAccessPrivElement
import z9.om.cred.priv.PrivBinding
import z9.om.cred.CredTemplate
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import z9.om.evt.EvtCode.*
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtModifier
import z9.om.evt.EvtSubCode
import z9.om.evt.EvtSubCode.*

class Domain2TanLockTest {
    companion object {
        /**
         * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the separate sessions that
         * tx opens, until close shuts it after all tests.
         */
        private val db = DbFacade("jdbc:h2:mem:d2t;DB_CLOSE_DELAY=-1")
        private lateinit var door: Door
        private lateinit var group: DevGroup
        private var next = 1000L

        /**
         * Runs f in its own session and transaction and commits after f returns. It closes the
         * session even when f throws, so every save and conversion sees committed data.
         */
        fun <T> tx(f: (Session) -> T): T {
            val s = db.openSession()
            try {
                DbFacade.beginTransactionIfNotActive(s)
                return f(s).also { DbFacade.flushAndCommit(s) }
            } finally {
                db.closeSession(s)
            }
        }

        fun save(vararg os: Any) = tx { s -> os.forEach { s.save(it) } }

        @BeforeAll @JvmStatic
        fun setUp() {
            door = Door().apply { name = "lock"; devMod = DevMod.DOOR_FATH_TANLOCK }
            save(door)
            group = DevGroup().apply { name = "g"; members.add(door) }
            save(group)
        }

        @AfterAll @JvmStatic
        fun close() = db.close()
    }

    // Built per test instance, which JUnit creates after the BeforeAll setUp has run, so the
    // lateinit door is already saved here.
    private val d2t = Domain2TanLock("[test] ", EvtDevRef(door))
    // One day before now; used to make holders, creds, bindings and priv elements expired.
    private val past = Date(System.currentTimeMillis() - 86_400_000)
    private val now = (System.currentTimeMillis() / 1000).toInt()

    private fun tmpl(tech: CredTechnology = CredTechnology.PROX, f: BinaryFormat? = null) = CredTemplate().apply {
        cardPinTemplate = CardPinTemplate().apply {
            credTechnology = tech
            dataLayout = f?.let { BasicDataLayout().apply { dataFormat = it } }
        }
    }

    /** Saves a holder with one card bound by [bind] (none when null); returns the cred's unid. */
    private fun card(num: Long = next++, fc: Int? = null, t: CredTemplate? = tmpl(), h: CredHolder.() -> Unit = {},
                     c: Cred.() -> Unit = {}, bind: (PrivBinding.(Cred) -> Unit)? = { devAsDoorAccessPriv = door }): Int {
        val holder = CredHolder().apply { name = "h$num"; allowedPrivTypes.door = true; h() }
        val cred = Cred().apply {
            cardPin = CardPin(BigInteger.valueOf(num), fc, null); allowedPrivTypes.door = true
            credHolder = holder; credTemplate = t; c()
        }
        // Layout and format exist only when tmpl was given a BinaryFormat, and listOfNotNull drops
        // the missing ones. The list puts each object after the ones it refers to, so they are
        // saved in that order.
        val l = t?.cardPinTemplate?.dataLayout as BasicDataLayout?
        val os = listOfNotNull(l?.dataFormat, l, t, holder, cred, bind?.let { b -> PrivBinding().apply { this.cred = cred; b(cred) } })
        save(*os.toTypedArray())
        return cred.unid
    }

    // Loads the cred in a new session and converts it with 7 as the lock user id, which the
    // expected Medium values repeat.
    private fun medium(id: Int) = tx { s -> d2t.toMedium(s.get(Cred::class.java, id), 7) }
    private fun user(id: Int) = tx { s -> d2t.toUser(s.get(Cred::class.java, id).credHolder) }
    private fun priv(vararg es: DoorAccessPrivElement) = DoorAccessPriv().apply { elements.addAll(es) }.also { save(it) }

    @Test
    fun cardOfHolderWithDoorAccessGivesUserAndMedium() {
        val id = card(255)
        assertEquals(User(null, "h255", true), user(id))
        // Card number 255 is written as lowercase hex 'ff'; PROX, the tmpl default, gives medium
        // type 2.
        assertEquals(Medium(null, "ff", 7, 2), medium(id))
        // A disabled or expired holder still converts, but to an inactive user.
        assertEquals(false, user(card(h = { enabled = false })).active)
        assertEquals(false, user(card(h = { expires = past })).active)
    }

    @Test
    fun loopCardIsEncodedThroughTheBinaryFormat() {
        fun fmt(fcStatic: Long? = null) = BinaryFormat().apply {
            maxBits = 24
            elements.add(FieldBinaryElement(FACILITY_CODE, 8, fcStatic?.let(BigInteger::valueOf)))
            elements.add(FieldBinaryElement(CRED_NUM, 16, null))
        }
        // 0x12 in 8 bits, then 0x3456 in 16 bits
        assertEquals(Medium(null, "123456", 7, 5), medium(card(0x3456, 0x12, tmpl(ANY2ANY_LOOP, fmt()))))
        // Neither the card nor the format supplies a facility code, so the medium cannot be built,
        // and the user of such a holder is skipped rather than failed.
        val noFc = card(0x3457, null, tmpl(ANY2ANY_LOOP, fmt()))
        assertThrows(UnconvertableDomainObjectException::class.java) { medium(noFc) }
        assertThrows(SkipDomainObjectException::class.java) { user(noFc) }
        // A static 0xab in the format's facility-code element stands in for the missing card
        // value, giving 'ab' before '3458'.
        assertEquals("ab3458", medium(card(0x3458, null, tmpl(ANY2ANY_LOOP, fmt(0xab)))).data)
    }

    @Test
    fun skipUnlessACredIsUsableAndABindingGrantsTheDoor() {
        // Each entry breaks one condition that a cred, its holder or its binding must meet before
        // it goes to the lock. A binding counts only while neither it nor the matching priv
        // element has expired.
        val skipped = mapOf(
            "holder without door access" to { user(card(h = { allowedPrivTypes.door = false })) },
            "no card pin" to { medium(card(c = { cardPin = null })) },
            "no template" to { medium(card(t = null)) },
            "no cardPinTemplate" to { medium(card(t = CredTemplate())) },
            "disabled" to { medium(card(c = { enabled = false })) },
            "expired" to { medium(card(c = { expires = past })) },
            "no bindings" to { medium(card(bind = null)) },
            "expired binding" to { medium(card(bind = { devAsDoorAccessPriv = door; expires = past })) },
            "expired element" to { medium(card(bind = { priv = priv(DoorAccessPrivElement().apply { this.door = Companion.door; expires = past }) })) },
        )
        for ((what, f) in skipped) assertThrows(SkipDomainObjectException::class.java, { f() }, what)
        // Each entry grants the door another way: through a device group, through a binding on the
        // holder instead of the cred, or through a DoorAccessPriv element naming the door or its
        // group.
        val granted = mapOf(
            "dev group" to { p: PrivBinding, _: Cred -> p.devAsDoorAccessPriv = group },
            "holder's binding" to { p: PrivBinding, c: Cred -> p.cred = null; p.credHolder = c.credHolder; p.devAsDoorAccessPriv = door },
            "element door" to { p: PrivBinding, _: Cred -> p.priv = priv(DoorAccessPrivElement().apply { door = Companion.door }) },
            "element group" to { p: PrivBinding, _: Cred -> p.priv = priv(DoorAccessPrivElement().apply { devGroup = group }) },
        )
        for ((what, b) in granted) assertEquals(2, medium(card(bind = { b(this, it) })).type, what)
    }

    @Test
    fun logsMapToEvents() {
        val id = card(0xabc)
        fun msg(k: String) = Messages.getString("TanLock.$k")
        var sqn = 100
        fun lg(name: String, vararg info: Any, ts: Int = now) = Log(sqn++, name, ts, info.toList())
        fun auth(code: Int) = lg("AUTH", code.toDouble())
        // Builds the expected tuple in the order the assertion reads it from the event: code, sub
        // code, external code id, external sub code id, text.
        fun x(c: EvtCode, s: EvtSubCode? = null, id: String? = null, subId: String? = null, text: String? = null) =
            listOf(c, s, id, subId, text)
        // Previous MEDIUM_INPUT log whose data 'abc' matches the card saved as 0xabc, so AUTH
        // events can find that cred and its holder.
        val mi = lg("MEDIUM_INPUT", "2", "abc")
        val cases = listOf(
            auth(0) to x(DOOR_ACCESS_GRANTED),
            auth(10) to x(DOOR_ACCESS_DENIED, ACCESS_DENIED_UNKNOWN_CRED_NUM),
            auth(20) to x(DOOR_ACCESS_DENIED, ACCESS_DENIED_NO_CRED_HOLDER),
            auth(21) to x(DOOR_ACCESS_DENIED, ACCESS_DENIED_INACTIVE_CRED_HOLDER),
            auth(5) to x(DOOR_ACCESS_DENIED, EvtSubCode.EXTERNAL, null, "5", msg("AuthResult.REJECT")),
            auth(250) to x(EvtCode.EXTERNAL, null, "AUTH.250", null, msg("LogName.AUTH")),
            lg("STARTUP") to x(LOCK_STARTUP),
            lg("LAL_LOCKED", true, 1.0) to x(DOOR_LOCKED),
            lg("LAL_LOCKED", false, 1.0) to x(DOOR_UNLOCKED),
            lg("LAL_HANDLE", true, 1.0) to x(DOOR_OPENED),
            lg("LAL_HANDLE", false, 1.0) to x(DOOR_CLOSED),
            lg("DOTL_PRE_TIMEOUT") to x(DOOR_HELD_WARNING),
            lg("DOTL_TIMEOUT") to x(DOOR_HELD),
            lg("LOCK_NOT_OPENED") to x(DOOR_JAMMED),
        )
        tx { s ->
            fun evt(log: Log, prev: Log? = mi) = d2t.toEvtBuilder(log, prev, db, s, door, null)?.evt
            for ((log, exp) in cases) {
                val e = evt(log)!!
                // AUTH 250 carries its text on the external event code and AUTH 5 on the external
                // sub code, so the check takes whichever one is set.
                val text = e.externalEvtCodeText ?: e.externalSubCodeText
                assertEquals(exp, listOf(e.evtCode, e.evtSubCode, e.externalEvtCodeId, e.externalSubCodeId, text), "$log")
                // Every event takes its seqNo and externalId from the log's sqn and points at the
                // door. With a current timestamp, it has no modifier.
                assertEquals(listOf(log.sqn.toLong(), "${log.sqn}", door.unid, null),
                    listOf(e.seqNo, e.externalId, e.evtDevRef.unid, e.evtModifier), "$log")
                // Only AUTH events carry the cred and holder found through the previous
                // MEDIUM_INPUT.
                if (log.name != "AUTH") assertNull(e.cred)
                else assertEquals(listOf(id, e.cred.credHolder.unid), listOf(e.cred.unid, e.credHolder?.unid))
            }
            // Card data with no matching cred still gives an event, with the data read as hex for
            // the cred number but with no cred.
            val unknown = evt(auth(0), lg("MEDIUM_INPUT", "2", "fedcba98"))!!
            assertEquals(BigInteger("fedcba98", 16), unknown.evtCredRef.credNum)
            assertNull(unknown.cred)
            // Without a previous MEDIUM_INPUT, an AUTH log yields no event.
            assertNull(evt(auth(0), null))
            assertNull(evt(lg("SENSOR_LOST")))
            // A zero timestamp marks the event INACCURATE_HW_TIME.
            assertEquals(EvtModifier.INACCURATE_HW_TIME, evt(lg("STARTUP", ts = 0))!!.evtModifier)
            assertThrows(UnconvertableDomainObjectException::class.java) { evt(lg("NO_SUCH_LOG")) }
        }
    }

    @Test
    fun tamLegicSettingsFromConfigOrDefaults() {
        // Only three flags are set; the others stay null so their defaults apply.
        val partial = TanLockDoorDevModConfig().apply { setLegicFsUid(true); setLoopAppCard(false); setLoopAppIsProduction(false) }
        val door2 = Door().apply { name = "lock2"; devMod = DevMod.DOOR_FATH_TANLOCK; devModConfig = partial }
        save(door2)
        tx { s ->
            val d1 = s.get(Door::class.java, door.unid)
            // The door saved in setUp has no devModConfig, so every setting comes from the
            // defaults.
            assertEquals(TamLegic(true, false, false, true), d2t.toTamLegic(d1))
            assertEquals(TamLegicLoopApp(true), d2t.toTamLegicLoopApp(d1))
            val d2 = s.get(Door::class.java, door2.unid)
            // Compared with the defaults above, the second and fourth TamLegic flags change and
            // the loop app is no longer production.
            assertEquals(TamLegic(true, true, false, false), d2t.toTamLegic(d2))
            assertEquals(TamLegicLoopApp(false), d2t.toTamLegicLoopApp(d2))
        }
    }
}
