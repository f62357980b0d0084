/*
 * Translates platform domain objects into TANlock API objects, and TANlock device logs back into
 * platform events, all for the one door whose doorRef is given to the constructor. Door
 * configuration becomes TamLegic and TamLegicLoopApp settings, and each null field is filled from
 * defaults built once per instance. A CredHolder becomes a User only if at least one of its creds
 * passes toMedium. toMedium filters on door privilege, card number, template, validity and priv
 * bindings before it encodes the card data. In the other direction, toEvtBuilder maps each log to
 * an event code, timestamp, sequence number and, when exactly one Cred matches the card number,
 * that cred and its holder. SkipDomainObjectException means skip the object,
 * UnconvertableDomainObjectException means conversion is impossible, and a null result means the
 * log is ignored.
 */
package z9.drivers.fath.tanlock

import java.math.BigInteger
import java.util.Date
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import org.joda.time.DateTime
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.AccessTransaction
import z9.drivers.access.RestrictionEvaluator
import z9.drivers.access.dataformat.BitBuffer
import z9.drivers.access.dataformat.DataFormatter
import z9.drivers.access.dataformat.DataFormatterException
import z9.drivers.access.dataformat.DecodedRead
import z9.drivers.access.dataformat.DecodedReadElement
import z9.drivers.fath.tanlock.api.om.AuthResult
import z9.drivers.fath.tanlock.api.om.Log
import z9.drivers.fath.tanlock.api.om.LogName
import z9.drivers.fath.tanlock.api.om.Medium
import z9.drivers.fath.tanlock.api.om.MediumType
import z9.drivers.fath.tanlock.api.om.TamLegic
import z9.drivers.fath.tanlock.api.om.TamLegicLoopApp
import z9.drivers.fath.tanlock.api.om.User
import z9.drivers.fath.tanlock.om.TanLockDoorDevModConfig
import z9.meta.ObjectModel
import z9.om.ObjPropertyAuto
import z9.om.cred.Cred
import z9.om.cred.CardPinTemplate
import z9.om.cred.CredTechnology
import z9.om.cred.dataformat.DataFormat
import z9.om.cred.dataformat.DataFormatField
import z9.om.cred.dataformat.DataFormatType
import z9.om.cred.dataformat.binary.BinaryElementType
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.dataformat.binary.FieldBinaryElement
import z9.om.cred.datalayout.DataLayoutType
import z9.om.cred.datalayout.basic.BasicDataLayout
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivBinding
import z9.om.cred.priv.PrivType
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.DevType
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode
import z9.om.evt.EvtCodeAndSubCode
import z9.om.evt.EvtCredRef
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtModifier
import z9.om.evt.EvtSubCode
import z9.platform.fath.tanlock.DevCreationTemplateData_FATH_TANLOCK
import z9.util.Bytes
import z9.xml.BinaryFormatRef
import z9.xml.CredRef
import z9.xml.CredTemplateRef
import z9.xml.PrivRef
import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(Domain2TanLock::class.java, "z9.drivers.fath.tanlock", "Domain2TanLock")

const val NO_PII = false

/**
 * Returns null when the door has no devModConfig or has a config of another type. The toTamLegic
 * overloads then treat every setting as unset and fall back to the defaults.
 */
fun getTanLockDoorDevModConfig(door: Door): TanLockDoorDevModConfig? =
        door.devModConfig as? TanLockDoorDevModConfig

/**
 * Normalises a numeric log value to Int. Double and Float are truncated toward zero, so 3.9
 * becomes 3. Long, String, null and every other type give null, which getAuthCode reports as an
 * unusable auth code.
 */
private fun toInt(o: Any?): Int? {
    return when (o) {
        is Int -> o
        is Double -> o.toInt()
        is Float -> o.toInt()
        else -> null
    }
}

/**
 * Functions for converting z9-DomainObjects to TANlock API objects and TANlock logs to events.
 */
class Domain2TanLock
/**
 * @param      logPrefix
 * Log prefix for log messages produced by this class.
 */
(private val logPrefix: String,
        private val doorRef: EvtDevRef) {

    // Built once per instance by applying the device creation template to an empty config. Both
    // conversion methods read from it whenever the door's own value is null.
    private val tanLockDoorDevModConfigDefaults
            : TanLockDoorDevModConfig = DevCreationTemplateData_FATH_TANLOCK.setDefaults(TanLockDoorDevModConfig())

    /**
     * @throws     SkipDomainObjectException
     */
    @Throws(SkipDomainObjectException::class)
    private fun checkTanLockDoor(door: Door) {
        // Reference comparison on the DevMod constant, so any other mod, including a null one,
        // makes the door skipped.
        if (door.devMod !== DevMod.DOOR_FATH_TANLOCK) {
            throw SkipDomainObjectException("Not a TANlock door")
        }
    }

    /**
     * Calls this.toTamLegic(TanLockDoorDevModConfig) by extracting the TANlock door information from `door`.
     *
     * @throws     SkipDomainObjectException
     * `door` is not a TANlock door.
     */
    @Throws(SkipDomainObjectException::class)
    fun toTamLegic(door: Door): TamLegic {
        // The type check must come first. Without it, a non-TANlock door with no TANlock config
        // would silently produce a TamLegic made only of defaults.
        checkTanLockDoor(door)
        return toTamLegic(getTanLockDoorDevModConfig(door))
    }

    /**
     * Calls this.toTamLegicLoopApp(TanLockDoorDevModConfig) by extracting the TANlock door information from `door`.
     *
     * @throws     SkipDomainObjectException
     * `door` is not a TANlock door.
     */
    @Throws(SkipDomainObjectException::class)
    fun toTamLegicLoopApp(door: Door): TamLegicLoopApp {
        checkTanLockDoor(door)
        return toTamLegicLoopApp(getTanLockDoorDevModConfig(door))
    }

    /**
     * If non-null values are defined in `conf`, these values will be used. Otherwise the values of the
     * TANlock door defaults (see [DevCreationTemplateData_FATH_TANLOCK]) will be used.
     *
     * If the parameter `conf` is null, same as if conf is an empty TanLockDoorDevModConfig-object with every
     * value as null.
     *
     * @param conf
     * The TanLockDoorDevModConfig to use, or null.
     */
    fun toTamLegic(conf: TanLockDoorDevModConfig?): TamLegic {
        val simpleUid: Boolean?
        val legicFsUid: Boolean?
        val insideSecureUid: Boolean?
        val loopAppCard: Boolean?
        simpleUid = if (conf?.simpleUid === null) tanLockDoorDevModConfigDefaults.simpleUid else conf.simpleUid
        legicFsUid = if (conf?.legicFsUid === null) tanLockDoorDevModConfigDefaults.legicFsUid else conf.legicFsUid
        insideSecureUid = if (conf?.insideSecureUid === null) tanLockDoorDevModConfigDefaults.insideSecureUid else conf.insideSecureUid
        loopAppCard = if (conf?.loopAppCard === null) tanLockDoorDevModConfigDefaults.loopAppCard else conf.loopAppCard
        // The result can still hold nulls if the defaults themselves leave a flag unset.
        return TamLegic(simpleUid, legicFsUid, insideSecureUid, loopAppCard)
    }

    /**
     * If the value `loopAppIsProduction` is defined in `conf`, this value will be used.
     * Otherwise the value of the TANlock door defaults (see [DevCreationTemplateData_FATH_TANLOCK])
     * will be used.
     *
     * @param conf
     * The TanLockDoorDevModConfig to use, or null.
     */
    fun toTamLegicLoopApp(conf: TanLockDoorDevModConfig?): TamLegicLoopApp {
        val pro: Boolean?
        if (conf?.loopAppIsProduction === null) {
            pro = tanLockDoorDevModConfigDefaults.loopAppIsProduction

        } else {
            pro = conf.loopAppIsProduction
        }
        return TamLegicLoopApp(pro)
    }

    /**
     * @throws     SkipDomainObjectException
     * User should not be imported:
     *
     *  * allowedPrivTypes.door == false
     * OR
     *  * No Cred for which the following conditions are met:
     *
     *  * Has allowedPrivTypes.door == true
     * AND
     *  * Can be converted to Medium via toMedium()
     */
    @Throws(SkipDomainObjectException::class)
    fun toUser(credHolder: CredHolder): User {
        // Comparing with true treats a null allowedPrivTypes, or a null door flag, the same as
        // false.
        if (credHolder.allowedPrivTypes?.door != true) throw SkipDomainObjectException("!allowedPrivTypes.door")
        var hasCard = false
        // Each cred is probed with a dummy user id of 0 only to find out whether it would convert;
        // the Medium it returns is thrown away. The loop stops at the first cred that converts, so
        // one valid card is enough to export the holder. Creds that raise either expected
        // exception are passed over, while any other exception ends the whole conversion.
        for (cred in credHolder.creds) {
            try {
                toMedium(cred, 0)
            } catch (e: SkipDomainObjectException) {
                continue
            } catch (e: UnconvertableDomainObjectException) {
                continue
            }

            hasCard = true
            break
        }
        if (!hasCard) {
            throw SkipDomainObjectException("!hasCard")
        }
        // A holder whose expiry lies in the past is still exported, but as a disabled user. The
        // expiry is compared with the clock at the time of the call.
        val expired = (credHolder.expires != null
                && credHolder.expires.before(Date()))
        // The user id is left null for the TANlock side to assign. The holder name is passed on
        // unchanged.
        return User(null, credHolder.name, (credHolder.enabled
                && !expired))
    }

    /**
     * Converts from [Cred] to [Medium].
     *
     * @throws     SkipDomainObjectException
     * Cred should not be imported:
     *
     *  * allowedPrivTypes.door == false
     * OR
     *  * cardPin == null
     * OR
     *  * cardPin.credNum == null
     * OR
     *  * credTemplate == null
     * OR
     *  * cardPinTemplate == null
     * OR
     *  * cred.credHolder == null
     * OR
     *  * !cred.enabled
     * OR
     *  * AccessTransaction.getExpires(cred) &lt;= now
     * OR
     *  * no reachable PrivBinding grants access, see [.grantsAccess]
     *
     * @throws     UnconvertableDomainObjectException
     * Conversion not possible
     */
    @Throws(SkipDomainObjectException::class, UnconvertableDomainObjectException::class)
    fun toMedium(cred: Cred, userId: Int): Medium {
        // The checks run in a fixed order: privilege flag, card number, template, cardPinTemplate,
        // enabled and expiry, and only then the database lookup of priv bindings. The first check
        // that fails decides which exception is raised.
        if (!cred.getAllowedPrivTypes().getDoor()) {
            throw SkipDomainObjectException("!allowedPrivTypes.door")
        }

        // A missing cardPin and a missing credNum raise the same message, so the log does not tell
        // these two cases apart.
        val cardPin = cred.getCardPin()
        val credNum: BigInteger?
        if (cardPin != null) {
            credNum = cardPin.credNum
        } else {
            throw SkipDomainObjectException("cred.cardPin?.credNum == null")
        }
        if (credNum == null) {
            throw SkipDomainObjectException("cred.cardPin?.credNum == null")
        }

        val credTemplate = cred.getCredTemplate()
        if (credTemplate == null) {
            throw SkipDomainObjectException("Cred does not have a credTemplate")
        }
        logger.info(logPrefix + "toMedium: "
                + CredRef(cred) + " has " + CredTemplateRef(credTemplate))
        val cardPinTemplate = credTemplate.getCardPinTemplate()
        if (cardPinTemplate == null) {
            throw SkipDomainObjectException("CredTemplate does not have a cardPinTemplate")
        }
        val credTechnology = cardPinTemplate.getCredTechnology()
        logger.info(logPrefix + "toMedium: "
                + CredRef(cred) + " has CredTechnology " + credTechnology)

        // The validity check runs before checkPrivBindings, so disabled or expired creds never
        // cause the bindings to be loaded.
        checkCredValidity(cred)
        checkPrivBindings(cred)

        // The medium type is LOOP_APP_CARD (5) for ANY2ANY_LOOP creds and SIMPLE_UID (2) for every
        // other technology. The data string is encoded differently for the two cases below.
        val type: Int = if (credTechnology == CredTechnology.ANY2ANY_LOOP) MediumType.LOOP_APP_CARD else MediumType.SIMPLE_UID


        val data: String
        // ANY2ANY_LOOP creds are encoded through the template's binary format. Facility and issue
        // codes are looked up, packed together with the card number into a BitBuffer, and sent as
        // a hex string of its bytes. Every other technology sends the raw card number as lowercase
        // hex without padding, so credNum 255 gives "ff".
        if (credTechnology == CredTechnology.ANY2ANY_LOOP) {
            val binaryFormat = getBinaryFormat(cardPinTemplate)
            logger.info("toMedium: "
                    + CredRef(cred) + ": binaryFormat="
                    + BinaryFormatRef(binaryFormat))
            val facilityCode = DbFacade.getFacilityCode(cred)
            // A facility code is needed only when the format has a facility-code field without a
            // static value. A field that has a static value is filled by the format itself.
            if (hasFacilityCode_ButUnspecified(binaryFormat) && facilityCode == null) {
                throw UnconvertableDomainObjectException(
                        "No facility code available, required by "
                                + BinaryFormatRef(binaryFormat))
            }

            val issueCode = DbFacade.getIssueCode(cred)
            // Unlike the facility code, an issue code is required whenever the format has any
            // issue-code field at all, even one with a static value.
            if (hasIssueCode(binaryFormat) && issueCode == null) {
                throw UnconvertableDomainObjectException(
                        "No issue code available, required by "
                                + BinaryFormatRef(binaryFormat))
            }

            val bb: BitBuffer
            try {
                bb = toBitBuffer(binaryFormat, credNum, facilityCode, issueCode)
            } catch (e: DataFormatterException) {
                // Formatter failures become UnconvertableDomainObjectException, so toUser treats
                // this cred as not convertible instead of failing.
                throw UnconvertableDomainObjectException(e)
            }

            val bytes = bb.bytes
            data = Bytes.toHexString(bytes)
            logger.info("toMedium: " + CredRef(cred) + " -> data: " + data)
        } else {
            data = credNum.toString(16)
        }

        val credHolder = cred.getCredHolder()
        // This check comes after encoding. A holderless ANY2ANY_LOOP cred can therefore still
        // raise UnconvertableDomainObjectException from the steps above before it would be skipped
        // here.
        if (credHolder == null) {
            throw SkipDomainObjectException("cred.credHolder == null")
        }

        // The medium id is left null. userId is passed through as given; toUser's probe uses 0.
        return Medium(null, data, userId, type)
    }

    /**
     * Called by [.toMedium].
     *
     * @throws UnconvertableDomainObjectException
     */
    private fun getBinaryFormat(cardPinTemplate: CardPinTemplate?): BinaryFormat {
        // toMedium passes a template it has already checked for null. Only a BASIC layout whose
        // data format is BINARY is accepted. Each other case raises
        // UnconvertableDomainObjectException naming what was found.
        val dataLayout = cardPinTemplate!!.getDataLayout()
        if (dataLayout == null) {
            throw UnconvertableDomainObjectException("No DataLayout")
        } else if (dataLayout.layoutType !== DataLayoutType.BASIC) {
            throw UnconvertableDomainObjectException("DataLayout not BASIC")
        }

        // The layout type was checked just above, so this cast matches the object's declared kind.
        val basicDataLayout = ObjectModel.proxySafeCast(dataLayout, BasicDataLayout::class.java)
        val dataFormat = basicDataLayout
                .dataFormat
                ?: throw UnconvertableDomainObjectException("DataLayout has no DataFormat")
        if (dataFormat.dataFormatType !== DataFormatType.BINARY) {
            throw UnconvertableDomainObjectException(
                    "DataLayout has DataFormat with type "
                            + dataFormat.dataFormatType)
        } else {
            return ObjectModel.proxySafeCast(dataFormat, BinaryFormat::class.java)
        }
    }

    /**
     * @see .toMedium
     *
     * @param facilityCode
     * Facility code, or null.
     * @param issueCode
     * Issue code, or null.
     */
    private fun toBitBuffer(
            binaryFormat: BinaryFormat, credNum: BigInteger,
            facilityCode: Int?, issueCode: BigInteger?)
            : BitBuffer {
        // The formatter is chosen by the binary format, so the bit positions of every field come
        // from the template, not from this class.
        val formatter = DataFormatter
                .forDataFormat(binaryFormat as DataFormat)
        // The decoded read always holds the card number. Facility and issue codes are added only
        // when known; a field with nothing supplied here is left to the formatter, for example one
        // with a static value.
        val elements = arrayOf(DecodedReadElement(
                DataFormatField.CRED_NUM, credNum
        ))
        val r = DecodedRead(elements)
        if (facilityCode != null) {
            r.elements
                    .add(DecodedReadElement(
                            DataFormatField.FACILITY_CODE, BigInteger
                            .valueOf(facilityCode.toLong())))
        }
        if (issueCode != null) {
            r.elements.add(DecodedReadElement(DataFormatField.ISSUE_CODE,
                    issueCode))
        }

        // The buffer is sized from the format's maximum bit count, and the formatter then writes
        // the fields into it in place.
        val bb = BitBuffer(binaryFormat.getMaxBits()!!,
                binaryFormat.maxBits)
        formatter.encode(bb, r)
        return bb
    }

    // Only the first FACILITY_CODE field element found decides the result: true when it has no
    // static value. A format with no such field gives false, so no facility code is then demanded.
    private fun hasFacilityCode_ButUnspecified(
            binaryFormat: BinaryFormat): Boolean {
        for (e in binaryFormat.elements) {
            if (e.getType() === BinaryElementType.FIELD) {
                val fbe = ObjectModel.proxySafeCast(e, FieldBinaryElement::class.java)
                if (fbe.field === DataFormatField.FACILITY_CODE) {
                    return fbe.staticValue == null
                }
            }
        }
        return false
    }

    private fun hasIssueCode(binaryFormat: BinaryFormat): Boolean {
        return hasField(binaryFormat, DataFormatField.ISSUE_CODE)
    }

    // Scans the elements in order, skipping all that are not FIELD elements, and returns true on
    // the first element bound to the field asked for.
    private fun hasField(binaryFormat: BinaryFormat,
                         field: DataFormatField): Boolean {
        for (e in binaryFormat.elements) {
            if (e.getType() === BinaryElementType.FIELD) {
                val fbe = ObjectModel.proxySafeCast(e, FieldBinaryElement::class.java)
                if (fbe.field === field) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Called from [.toMedium]
     * @throws     SkipDomainObjectException
     * If the cred is not enabled or is expired.
     */
    @Throws(SkipDomainObjectException::class)
    private fun checkCredValidity(cred: Cred) {
        if (!cred.getEnabled()) {
            throw SkipDomainObjectException("Cred is not enabled")
        }
        // A null expiry means the cred never expires. An expiry exactly equal to now is not before
        // now, so the cred still counts as valid at that instant.
        val expires = AccessTransaction.getExpires(cred)
        if (expires != null && expires.before(Date())) {
            throw SkipDomainObjectException("Cred is expired")
        }
    }

    /**
     * Ensures that the cred has at least one [PrivBinding] that grants access to [.doorRef].
     * Otherwise the Cred is skipped.
     */
    @Throws(SkipDomainObjectException::class)
    private fun checkPrivBindings(cred: Cred) {
        // An empty list is skipped with its own message. Otherwise the bindings are tried in
        // order, and the first one that grants access ends the search.
        val privBindings = DbFacade.getPrivBindings(cred)
        if (privBindings.isEmpty()) {
            throw SkipDomainObjectException("No privBindings")
        }
        for (pb in privBindings) {
            if (grantsAccess(pb)) {
                logger.info(logPrefix + "grants access for "
                        + CredRef(cred) + ": "
                        + "PrivBinding with unid=" + pb.unid)
                return // found pb that grants access
            }
        }

        throw SkipDomainObjectException("No privBinding grants access")
    }

    /**
     * Called from [.checkPrivBindings]
     * @return
     * true if the instance [.doorRef] is accessible through the given
     * `pb`:
     *
     *  * `pb.expires == null || pb.expires.after(new Date())`
     * AND
     *  * [.doorRef] is the pb's devAsDoorAccessPriv or a member of it (if it is a [DevGroup]),
     * or the pb's [Priv] grants access, see [.grantsAccess].
     */
    private fun grantsAccess(pb: PrivBinding?): Boolean {
        // An expired binding grants nothing, not even through its priv, because the priv route
        // below is reached only in the else branch.
        if (pb!!.expires != null && pb.expires.before(Date())) {
            logger.info(logPrefix + "expired: " + pb)
            return false
        } else {
            // There are two routes to access: a device attached directly to the binding, or a door
            // access priv. If the device route exists but does not match, the priv route is still
            // tried.
            val devAsDoorAccessPriv = pb.devAsDoorAccessPriv
            if (devAsDoorAccessPriv != null) {
                val matchDoor: Boolean
                // For a device group, membership of the door is decided by RestrictionEvaluator
                // using the door's unid as an Int. Any other device must be this very door,
                // compared by unid.
                if (devAsDoorAccessPriv.getDevType() === DevType.DEV_GROUP) {
                    val devGroup = ObjectModel.proxySafeCast(devAsDoorAccessPriv, DevGroup::class.java)
                    matchDoor = RestrictionEvaluator.inDevGroup(
                            doorRef.unid.toInt(), devGroup)
                } else {
                    matchDoor = devAsDoorAccessPriv.unid == doorRef.unid
                }
                if (matchDoor) {
                    logger
                            .info(logPrefix + "grants access for doorRef=" + doorRef + " via devAsDoorAccessPriv")
                    return true
                }
            }

            val priv = pb.priv
            if (priv != null) {
                if (grantsAccess(priv)) {
                    logger.info(logPrefix + "grants access via " + PrivRef(priv))
                    return true
                }
            }
        }
        return false
    }

    /**
     * Called from [.grantsAccess]
     *
     * @return
     * true if the given `priv` is a door access priv with a non-expired element
     * referencing [.doorRef] directly or via a [DevGroup].
     */
    private fun grantsAccess(priv: Priv?): Boolean {
        // Only privs of type DOOR can grant access; every other type returns false at once.
        if (priv!!.privType !== PrivType.DOOR) {
            return false
        }
        val doorAccessPriv = ObjectModel.proxySafeCast(priv, DoorAccessPriv::class.java)
        // Each element is checked in turn, and expired ones are passed over. An element naming a
        // door matches only that door, and that check wins over its devGroup when both are set.
        // Otherwise its devGroup is tested for membership. An element with neither matches
        // nothing.
        for (elt in doorAccessPriv.elements) {
            if (elt.expires != null && elt.expires.before(Date())) {
                logger.info(logPrefix + "expired: DoorAccessPrivElement unid=" + elt.unid)
                continue
            }
            val matchDoor: Boolean
            if (elt.door != null) {
                matchDoor = elt.door.unid == doorRef.unid

            } else if (elt.devGroup != null) {
                matchDoor = RestrictionEvaluator.inDevGroup(doorRef.unid.toInt(),
                        ObjectModel.proxySafeCast(elt.devGroup, DevGroup::class.java))
            } else {
                matchDoor = false
            }
            if (matchDoor) {
                return true
            }
        }
        return false
    }

    /**
     * Function for converting a TanLock [Log] to an [EvtBuilder].
     * Returns `null` if `log.getName()` equals `MEDIUM_INPUT`.
     *
     * @param log
     * TanLock-Log.
     * @param door
     * The TANlock door to which the given `log` belongs.
     * @return
     * The EvtBuilder, or `null` if the log is to be ignored. The 'evtCode' is determined using
     * [.toEvtCodeAndSubCode], or from the auth result for AUTH logs. The 'cred' and 'credHolder' are looked up
     * in the database by card number; if no unique Cred is found, the EvtBuilder gets an [EvtCredRef] with the
     * card number.
     * @throws     UnconvertableDomainObjectException
     * Conversion not possible.
     */
    @Throws(UnconvertableDomainObjectException::class)
    fun toEvtBuilder(log: Log, prevMediumInputLog: Log?, dbFacade: DbFacade, session: Session,
                     door: Door, accountRef: EvtAccountRef?): EvtBuilder? {
        // An unknown log name is an error and throws. Other malformed log data only drops the
        // event by returning null.
        val logName = LogName.forString(log.name)
        if (logName == null) {
            throw UnconvertableDomainObjectException("Unknown log name: " + log
                    .name)
        }

        // MEDIUM_INPUT logs produce no event of their own. Their info supplies the card number
        // that the AUTH branch reads from prevMediumInputLog.
        if (logName === LogName.MEDIUM_INPUT) {
            return null
        }
        val evtCodeAndSubCode: EvtCodeAndSubCode

        var cardNumberStr: String? = null
        // In the AUTH branch, every malformed step drops the event with a warning instead of
        // throwing: a missing previous log, null info, info that is not a list, fewer than two
        // entries, or a non-string at index 1.
        if (logName === LogName.AUTH) {
            if (prevMediumInputLog == null) {
                logger.warn(logPrefix + "toEvtBuilder: logName=" + logName
                        + " but prevMediumInputLog is null, "
                        + "ignoring")
                return null
            }

            val prevMediumInputLogInfo = prevMediumInputLog
                    .info
            if (prevMediumInputLogInfo == null) {
                logger.warn(logPrefix + "toEvtBuilder: logName=" + logName
                        + " but prevMediumInputLog.info is null, "
                        + "ignoring")
                return null
            }
            if (prevMediumInputLogInfo !is List<*>) {
                logger.warn(logPrefix + "toEvtBuilder: logName=" + logName
                        + " but prevMediumInputLog.info is "
                        + prevMediumInputLogInfo.javaClass.name
                        + ", ignoring")
                return null
            }
            // For example, info [3, "1a2b"] passes this check, while [3] is rejected.
            if (prevMediumInputLogInfo.size < 2) {
                logger.warn(logPrefix + "toEvtBuilder: logName=" + logName
                        + " but prevMediumInputLog.info has size "
                        + prevMediumInputLogInfo.size + ", "
                        + "ignoring")
                return null
            }
            // info[1] holds the card number as hex string
            val o = prevMediumInputLogInfo[1]
            if (o !is String) {
                val className = if (o == null)
                    "null"
                else
                    o.javaClass.name
                logger.warn(logPrefix + "toEvtBuilder: logName=" + logName
                        + " but prevMediumInputLog.info[1] is "
                        + className + ", ignoring")
                return null
            }
            // The card number is kept only in the AUTH branch, so only AUTH events are linked to a
            // cred further below.
            cardNumberStr = o
            val authCode = getAuthCode(log)
            if (authCode == null) {
                logger
                        .warn(logPrefix + "toEvtBuilder: logName=" + logName
                                + " but unable to determine authCode, "
                                + "ignoring")
                return null
            }

            // getAuthCode reads this log's own info[0]. A code that AuthResult does not know drops
            // the event.
            val authResult = AuthResult.forInt(authCode.toInt())
            if (authResult == null) {
                logger.warn(logPrefix + "toEvtBuilder: logName=" + logName
                        + " but authCode is " + authCode + ", "
                        + "ignoring")
                return null
            }
            // ACCEPTED and ALREADY_OPEN map to granted codes. MEDIUM_NOT_FOUND, USER_NOT_FOUND and
            // USER_DISABLED map to specific denial subcodes. WRONG_TYPE, NOT_START, REJECT and
            // CHAIN_TIMEOUT share the generic external denial. Four-eye and next-factor results,
            // and any result not listed, become plain EXTERNAL events.
            when (authResult) {
                AuthResult.ACCEPTED -> evtCodeAndSubCode = EvtCodeAndSubCode.DOOR_ACCESS_GRANTED
                AuthResult.WRONG_TYPE -> evtCodeAndSubCode = EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
                AuthResult.NOT_START -> evtCodeAndSubCode = EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
                AuthResult.REJECT -> evtCodeAndSubCode = EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
                AuthResult.MEDIUM_NOT_FOUND -> evtCodeAndSubCode = EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_UNKNOWN_CRED_NUM
                AuthResult.USER_NOT_FOUND -> evtCodeAndSubCode = EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_NO_CRED_HOLDER
                AuthResult.USER_DISABLED -> evtCodeAndSubCode = EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_INACTIVE_CRED_HOLDER
                AuthResult.CHAIN_TIMEOUT -> evtCodeAndSubCode = EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
                AuthResult.ALREADY_OPEN -> evtCodeAndSubCode = EvtCodeAndSubCode.DOOR_ACCESS_GRANTED__DOOR_ALREADY_OPEN
                AuthResult.FOUR_EYE_NEEDED, AuthResult.NEXT_FACTOR -> evtCodeAndSubCode = EvtCodeAndSubCode.EXTERNAL
                else -> {
                    logger.info(logPrefix + "toEvtBuilder: authCode is "
                            + authCode)
                    evtCodeAndSubCode = EvtCodeAndSubCode.EXTERNAL
                }
            }

        } else {
            // Every non-AUTH log gets its code from toEvtCodeAndSubCode. A null there ends the
            // conversion with no event.
            evtCodeAndSubCode = toEvtCodeAndSubCode(logName, log.info) ?: return null
        }

        val b = EvtBuilder(evtCodeAndSubCode.evtCode)

        // An EXTERNAL event code carries an id and text taken from the log, with the auth code
        // added for AUTH logs. Otherwise the subcode is set, and only an EXTERNAL subcode gets its
        // own id and text.
        if (evtCodeAndSubCode.evtCode === EvtCode.EXTERNAL) {
            b.externalEvtCodeId(toExternalEvtCodeId(log))
            b.externalEvtCodeText(
                    toExternalEvtCodeText(log)
            )
        } else {
            b.evtSubCode(evtCodeAndSubCode.evtSubCode)

            if (evtCodeAndSubCode.evtSubCode === EvtSubCode.EXTERNAL) {
                b.externalSubCodeId(toExternalSubCodeId(log))
                b.externalSubCodeText(toExternalSubCodeText(log))
            }
        }

        val ts = log.ts
        // A ts of 0 is treated as having no hardware time: the current time is used and the event
        // is flagged as inaccurate. Otherwise ts is read as seconds and widened to Long before
        // multiplying, so ts 1,000,000,000 becomes 1,000,000,000,000 ms without Int overflow.
        if (ts == 0) {
            b.hwAnddbDateTime(DateTime())
            b.evtModifier(EvtModifier.INACCURATE_HW_TIME)
        } else {
            val tsMillis = ts.toLong() * 1000
            b.hwDateTime_CheckAccuracy(DateTime(tsMillis))
        }

        // The log sequence number serves both as the external id string and as the event seqno.
        b.externalId(log.sqn.toString())
        b.seqno(log.sqn.toLong())

        b.dev(door)

        if (cardNumberStr != null) {
            val cardNumber: BigInteger
            try {
                // The card number is parsed as hex, so "1a2b" gives 6699. Any parse failure
                // becomes UnconvertableDomainObjectException.
                cardNumber = BigInteger(cardNumberStr, 16)
            } catch (e: Exception) {
                throw UnconvertableDomainObjectException("Invalid cardNumber: "
                        + cardNumberStr)
            }

            // Looks for Creds whose cardPin.credNum equals the card number, with the query
            // narrowed by addAccountCriteria using accountRef.
            val matchingCreds = DbFacade.addAccountCriteria(accountRef,
                    session.createCriteria(Cred::class.java))
                    .add(Restrictions.eq(
                            ObjPropertyAuto.Cred.cardPin.propertyName
                                    + "."
                                    + ObjPropertyAuto.CardPin.credNum.propertyName,
                            cardNumber)).list() as List<Cred>

            var cred: Cred?
            if (matchingCreds.isEmpty()) {
                logger.info(logPrefix + "toEvtBuilder: "
                        + "No Cred found for cardNumber="
                        + cardNumber + " (Log.ts=" + log.ts + ")")
                cred = null
            } else if (matchingCreds.size > 1) { //multiple hits
                logger.warn(logPrefix
                        + "toEvtBuilder: "
                        + "Multiple Creds found for cardNumber=" + cardNumber)
                for (matching in matchingCreds) {
                    logger.warn(logPrefix + " " + CredRef(matching))
                }
                cred = null
            } else { //unambigous result
                cred = matchingCreds.get(0)
            }
            if (cred != null) {
                b.credAndCredHolder(cred)
            } else {
                b.evtCredRef(EvtCredRef(cardNumber))
            }
        }


        // The fully built event can still be dropped here by the door's configuration, and in that
        // case null is returned.
        val ignore = DbFacade.ignoreBasedOnConfig(b, door)
        return if (ignore) null else b
    }

    /**
     * Called from [.toEvtBuilder].
     *
     * Determines `evtCode` and if possible also `evtSubCode`.
     * The 'cred', 'credHolder' and 'accountRef' have to be determined by the caller.
     *
     * @param info
     * The 'log.info' of a TANlock Log.
     * @return
     * the determined EvtCodeAndSubCode, or `null` if the log should be ignored.
     */
    private fun toEvtCodeAndSubCode(logName: LogName, info: Any?): EvtCodeAndSubCode? {
        // MEDIUM_INPUT and AUTH return null here because toEvtBuilder handles them itself.
        // LAL_LOCKED and LAL_HANDLE need a list of at least two entries, but only the first entry
        // is read, and it must be exactly true or false. For example, [true, 0] on LAL_HANDLE
        // gives DOOR_OPENED. Any other first value, any other info shape, and every log name not
        // listed all give null.
        val evtCodeAndSubCode: EvtCodeAndSubCode?
        when (logName) {
            LogName.STARTUP -> evtCodeAndSubCode = EvtCodeAndSubCode.LOCK_STARTUP
            LogName.MEDIUM_INPUT -> return null
            LogName.AUTH -> return null
            LogName.LAL_LOCKED -> //true = lock locked, false = lock unlocked
                if (info is List<*> && info.size >= 2) {
                    val o = info.get(0)
                    if (o == true) {
                        evtCodeAndSubCode = EvtCodeAndSubCode.DOOR_LOCKED
                    } else if (o == false) {
                        evtCodeAndSubCode = EvtCodeAndSubCode.DOOR_UNLOCKED
                    } else {
                        return null
                    }
                } else {
                    return null
                }
            LogName.LAL_HANDLE -> //true = lock open, false = lock closed
                if (info is List<*> && info.size >= 2) {
                    val o = info.get(0)
                    if (o == true) {
                        evtCodeAndSubCode = EvtCodeAndSubCode.DOOR_OPENED
                    } else if (o == false) {
                        evtCodeAndSubCode = EvtCodeAndSubCode.DOOR_CLOSED
                    } else {
                        return null
                    }
                } else {
                    return null
                }
            LogName.DOTL_PRE_TIMEOUT -> evtCodeAndSubCode = EvtCodeAndSubCode.DOOR_HELD_WARNING
            LogName.DOTL_TIMEOUT -> evtCodeAndSubCode = EvtCodeAndSubCode.DOOR_HELD
            LogName.LOCK_NOT_OPENED -> evtCodeAndSubCode = EvtCodeAndSubCode.DOOR_JAMMED
            else -> evtCodeAndSubCode = null
        }

        return evtCodeAndSubCode
    }

    /**
     * Used when no known `EvtCode` can be determined for a TANlock Log.
     */
    private fun toExternalEvtCodeId(log: Log): String {
        // The id is the enum name of the log, with the auth code appended for AUTH logs when it
        // can be read. AUTH with code 7 gives "AUTH.7", and an unreadable code leaves just "AUTH".
        val logName = LogName.forString(log.name)
                ?: throw UnconvertableDomainObjectException(
                    "Unknown log name: " + log.name)
        var externalEvtCodeId = logName.name
        if (logName === LogName.AUTH) {
            val authCode = getAuthCode(log)
            if (authCode != null) {
                externalEvtCodeId = externalEvtCodeId + "." + authCode
            }
        }

        return externalEvtCodeId
    }

    private fun toExternalEvtCodeText(log: Log): String? {
        // The text is looked up under "TanLock.LogName." followed by the raw log name, not the
        // enum name.
        return Messages
                .getString("TanLock.LogName." + log.name)
    }

    /**
     * @throws UnconvertableDomainObjectException
     */
    @Throws(UnconvertableDomainObjectException::class)
    private fun toExternalSubCodeId(log: Log): String? {
        // Returns the auth code as a decimal string only for AUTH logs whose code can be read;
        // every other case gives null.
        val logName = LogName.forString(log.name)
                ?: throw UnconvertableDomainObjectException(
                    "Unknown log name: " + log.name)
        if (logName === LogName.AUTH) {
            val authCode = getAuthCode(log)
            if (authCode != null) {
                return Integer.toString(authCode)
            }
        }
        return null
    }

    private fun toExternalSubCodeText(log: Log): String? {
        val logName = LogName.forString(log.name)
                ?: throw UnconvertableDomainObjectException(
                    "Unknown log name: " + log.name)
        // The text is keyed by the AuthResult enum name. It is null for logs that are not AUTH,
        // for an unreadable code, and for a code that AuthResult does not know.
        if (logName === LogName.AUTH) {
            val authCode = getAuthCode(log)
            if (authCode != null) {
                val authResult = AuthResult.forInt(authCode.toInt())
                if (authResult != null) {
                    return Messages.getString("TanLock.AuthResult."
                            + authResult.name)
                }
            }
        }
        return null
    }

    /**
     * @param log
     * TanLock-Log
     * @return
     * [AuthResult] as Integer, or null.
     * @throws UnconvertableDomainObjectException
     */
    @Throws(UnconvertableDomainObjectException::class)
    private fun getAuthCode(log: Log?): Int? {
        // An unknown log name throws. Otherwise the code is info[0] after toInt, so Int, Double
        // and Float are accepted. Null info, a non-list, an empty list or a non-numeric first
        // entry log a warning and return null.
        val logName = LogName.forString(log!!.name)
        if (logName == null) {
            throw UnconvertableDomainObjectException("Unknown log name: " + log.name)
        }

        val info = log.info
        if (info == null) {
            logger.warn(logPrefix + "getAuthCode: logName=" + logName
                    + " but info is null, ignoring")
            return null
        }
        if (info is List<*>) {
            if (info.size < 1) {
                logger.warn("getAuthCode: logName=" + logName
                        + " but log.info has size " + info.size
                        + ", ignoring")
                return null
            }
            val info0 = info.get(0)
            val info0Int = toInt(info0)
            if (info0Int == null) {
                val className = if (info0 == null) "null" else info0.javaClass.name
                logger.warn(logPrefix + "getAuthCode: logName=" + logName
                        + " but log.info[0] is " + className + ", "
                        + "ignoring")
                return null

            }
            return info0Int
        } else {
            logger.warn(logPrefix + "getAuthCode: logName=" + logName
                    + " but log.info is " + info.javaClass.name + ", "
                    + "ignoring")
            return null
        }
    }

}
