/*
 * Drives network door locks over their HTTP API: connects and keeps the lock's clock and one
 * configuration block in step, mirrors credential holders and credentials onto the lock as users
 * and media, polls device state and the access log, and runs unlock, reboot and firmware update
 * commands. Per-door state lives in DoorState and its TanLockDoorStateExtension. Methods that cast
 * doorState.api, cache or ext depend on addDoorState, doConnect and doLoadCache having filled
 * them. Sync runs in two steps: domain2ApiUpdate or domain2ApiDelete put an API object on the
 * ApiSyncTaskElement, and executeSyncTaskElement applies it through a SyncAdapter that keeps
 * TanLockApiCache matching the lock.
 */
package z9.drivers.fath.tanlock

import java.io.File
import kotlin.math.abs

import org.hibernate.Session
import org.hibernate.criterion.Order
import org.hibernate.criterion.Restrictions

import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbChangeOp
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.SessionHolder
import z9.db.devstatedelta.ActivityStateDelta
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DataDelta
import z9.drivers.CommOfflineReasonException
import z9.drivers.DoorOfflineException
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.DoorApiSyncDriverBase
import z9.drivers.apisync.TunnelHttpClientHelper
import z9.drivers.apisync.TunnelableAddressParser
import z9.drivers.fath.tanlock.api.TanLockApi
import z9.drivers.fath.tanlock.api.om.Log
import z9.drivers.fath.tanlock.api.om.LogName
import z9.drivers.fath.tanlock.api.om.Medium
import z9.drivers.fath.tanlock.api.om.MediumType
import z9.drivers.fath.tanlock.api.om.Time
import z9.drivers.fath.tanlock.api.om.User
import z9.drivers.fath.tanlock.api.om.Version
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.ObjPropertyAuto
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivType
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.actions.SoftwareUpdateDevActionParams
import z9.om.dev.state.ActivityState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.sched.Sched
import z9.om.softwareupdate.SoftwareUpdate
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.presentation.SoftwareVersion
import z9.util.Logging
import z9.webserver.HttpStatusCodeException
import z9.xml.CredHolderRef
import z9.xml.CredRef
import z9.xml.DoorAccessPrivRef
import z9.xml.DoorRef
import z9.xml.SchedRef
import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

/**
 * The single logger for the driver and its inner tasks; it is also handed to the base class
 * constructor.
 */
private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(TanLockDriver::class.java, "z9.drivers.fath.tanlock", "TanLockDriver")

private const val READ_ONLY = false

/**
 * A page holding fewer entries than this ends the walk of the current entity class in
 * SelectiveDeleteTask. For example, 1000 users on page 0 moves on to page 1, while 999 ends the
 * user pages.
 */
const val SELECTIVE_DELETE_PAGE_SIZE = 1000

/**
 * Allowed clock drift in milliseconds between the lock and this host before syncTime writes the
 * time again. A lock 6 s ahead gives a delta of 6000, which is over 5000, so the time is set.
 */
const val TIME_DELTA_THRESHOLD = 5_000L

// Entity classes handled by selective delete, in iteration order
/**
 * setOf keeps insertion order, so classIndex 0 is User and 1 is Medium. User pages finish before
 * Medium starts.
 */
val selectiveDeleteClasses = setOf(
        User::class.java,
        Medium::class.java
)

/**
 * Door driver for these locks, built on DoorApiSyncDriverBase with TanLockApi as the transport,
 * TanLockApiCache as the local copy of lock objects and Domain2TanLock as the converter between
 * domain objects and API objects. The constructor arguments declare the sync object types and
 * subtypes the base sync engine feeds to this driver. Work for one door is submitted to the
 * executor under that door's unid. Long-running or network steps run inside Runnable inner
 * classes, not on the thread that receives the command.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class TanLockDriver() : DoorApiSyncDriverBase<TanLockApi, TanLockApiCache, Domain2TanLock, TanLockSelectiveDeleteIterator, TanLockPollEvtsIterator, TanLockDoorStateExtension>(
    DevPlatform.FATH_TANLOCK,
    "TANLock Driver",
    DevMod.DOOR_FATH_TANLOCK,
    arrayOf(
        SyncObjType.CRED,
        SyncObjType.CRED_HOLDER,
        SyncObjType.DEV,
        SyncObjType.PRIV
    ),
    setOf(SyncObjSubType.CRED_DOOR, SyncObjSubType.PRIV_DOOR, SyncObjSubType.DATA_FORMAT_BINARY, SyncObjSubType.DATA_LAYOUT_BASIC, SyncObjSubType.DEV_DOOR),
    mapOf(
        Pair(SyncObjType.DEV, 100),
        Pair(SyncObjType.CRED, 100),
        Pair(SyncObjType.CRED_HOLDER, 100)
    ),
    DevPlatform.FATH_TANLOCK,
    5000,
    5000,
    DOOR_DISABLE_ENCRYPTION_DEFAULT,
    logger
) {
    // Shared default for the door encryption setting. It is read when the driver is constructed,
    // because it is an argument to the superclass constructor, so a change made afterwards does
    // not reach an existing driver.
    companion object {
        var DOOR_DISABLE_ENCRYPTION_DEFAULT = false

    }


    // Passed to every TanLockApi built in doConnect; while it is true, each connect also logs a
    // warning.
    private val trustAllCerts = false

    // When true, updating an object that is already cached also reads it from the lock and logs a
    // warning if the two differ. This costs one extra API call per update and never changes the
    // outcome.
    private val SANITY_CHECK_CACHE_AGAINST_API = true



    // The base run starts first, and only then is the initial controller state job queued. It is
    // submitted with a null key, so it is not tied to any door.
    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        super.run(daemonGlobals, threadGroup)

        // Populate daemon.devState
        executor.submit(null, InitialDevStateRunnable())
    }

    // Uses the configured thread count, or 1 when the configuration leaves it null.
    fun getNumExecutorThreads(): Int {
        val numExecutorThreads =
            daemonGlobals.daemonConfig.tanLockDriverConfig.numExecutorThreads
        return numExecutorThreads ?: 1
    }


    // Returns null whenever the base class declines the door. Otherwise it attaches the
    // lock-specific extension, holding this door's dev-mod configuration, and a Domain2TanLock
    // converter. Every later cast of doorState.ext and doorState.domain2api in this driver depends
    // on these two assignments.
    override fun addDoorState(door: Door, session: Session): DoorState? {
        val doorState = super.addDoorState(door, session) ?: return null
        val tanLockDoorStateExtension = TanLockDoorStateExtension()
        tanLockDoorStateExtension.tanLockDoorDevModConfig =
            getTanLockDoorDevModConfig(door)
        doorState.ext = tanLockDoorStateExtension
        doorState.domain2api = Domain2TanLock(doorState.logPrefix, doorState.doorRef)
        return doorState
    }

    // Checks inputs in a fixed order: address, parsed address, base URL, then username and
    // password. Each missing or bad input becomes a CommOfflineReasonException carrying NETWORK or
    // AUTHENTICATION as the reason. The first network call is getVersion, and doorState.api is
    // assigned only after it succeeds, so a lock that cannot be reached leaves no api object
    // behind.
    override fun doConnect(doorState: DoorState) {
        val driverConfig = daemonGlobals.daemonConfig.tanLockDriverConfig
        val tanLockDoorStateExtension = doorState.ext as TanLockDoorStateExtension

        // Both null and whitespace-only addresses are refused before any parsing is tried.
        if (doorState.doorAddress.isNullOrBlank()) {
            throw CommOfflineReasonException(
                CommOfflineReason.NETWORK,
                "Door address is not set"
            )
        }
        // A parse failure is turned into an offline reason, so a malformed address shows up as a
        // network problem and not as an unhandled error.
        val parsedAddress = try {
            TunnelableAddressParser.parse(doorState.doorAddress)
        } catch (e: IllegalArgumentException) {
            throw CommOfflineReasonException(
                CommOfflineReason.NETWORK,
                e.message ?: "invalid door address",
                e
            )
        }

        // The same flag chooses plain HTTP here and the UNENCRYPTED state that reportOnline
        // records.
        val scheme = if (doorState.doorDisableEncryption) "http" else "https"
        // Builds the base URL from the parsed address, the port, the scheme and the configured
        // tunnel service URL. An IllegalStateException from this step is reported as a network
        // offline reason, with a fallback text when the exception has no message.
        val baseUrl = try {
            TunnelHttpClientHelper.computeBaseUrl(
                parsedAddress,
                doorState.doorPort,
                scheme,
                driverConfig.tunnelServiceUrl
            )
        } catch (e: IllegalStateException) {
            throw CommOfflineReasonException(
                CommOfflineReason.NETWORK,
                e.message ?: "tunnel-service URL not configured",
                e
            )
        }

        // Only null is refused here; an empty username or password goes through to the lock.
        val username = doorState.doorUsername ?: throw CommOfflineReasonException(
            CommOfflineReason.AUTHENTICATION,
            "Door username is not set",
        )
        val password = doorState.doorPassword ?: throw CommOfflineReasonException(
            CommOfflineReason.AUTHENTICATION,
            "Door password is not set",
        )

        if (trustAllCerts) {
            logger.warn("${doorState.logPrefix}trustAllCerts=true")
        }
        val api = TanLockApi(
            baseUrl,
            username,
            password,
            trustAllCerts,
            doorState.logPrefix,
            parsedAddress,
            doorState.doorPort,
            scheme
        )

        // The version and board are stored on the extension so that reportOnline and pollDevState
        // can report them without another call to the lock.
        val version = api.getVersion()
        tanLockDoorStateExtension.softwareVersion = version.version
        tanLockDoorStateExtension.board = version.board
        logger.info("${doorState.logPrefix}Connected to TANLock API version $version")

        // connectionAttempts is zero only on the first attempt, which keeps repeated reconnects
        // from filling the log with this line.
        if (doorState.connectionAttempts == 0) {
            // Log this only on first connect attempt
            logger.info("${doorState.logPrefix}Connected.")
        }

        // This must be set before the two syncs below, because both of them read doorState.api.
        doorState.api = api

        // Once-per-connect boot-time state syncs.
        syncTime(doorState)
        // Unlike the time write in syncTime, an exception from this call is not caught, so a
        // failed configuration read or write makes the whole connect fail.
        syncTamLegic(doorState)
    }

    // Reads the lock's clock in whole seconds and writes the host time when the lock reports its
    // clock as unset or when it drifts by more than TIME_DELTA_THRESHOLD. A failed write is only
    // logged, so doConnect and doMaintainConnect go on.
    private fun syncTime(doorState: DoorState) {

        val api = doorState.api as TanLockApi

        val time = api.getTime()

        var needSetTime = false

        if (logger.isTraceEnabled) {
            logger.trace("${doorState.logPrefix}syncTime: time on device: $time")
        }

        // A set flag of false or null both count as unset.
        if (time.set != true) {
            logger.info("${doorState.logPrefix}syncTime: time not set on device: needSetTime=true")
            needSetTime = true
        } else {
            if (logger.isTraceEnabled) {
                logger.trace("${doorState.logPrefix}syncTime: time set=true on device")
            }
            // The seconds are widened to Long before multiplying, because seconds times 1000 would
            // overflow an Int. For example, a device time of 100 s against a host time of 106500
            // ms gives a delta of -6500; its absolute value is over 5000, so the time is set.
            val timeMillis = time.time.toLong() * 1000
            val now = System.currentTimeMillis()
            val delta = (timeMillis - now)
            if (abs(delta) > TIME_DELTA_THRESHOLD) {
                logger.info("${doorState.logPrefix}syncTime: time set=true on device to $time, but differs from our time by $delta ms, needSetTime=true")
                needSetTime = true
            } else {
                logger.info("${doorState.logPrefix}syncTime: time set=true on device to $time, and matches our time within our tolerance")
            }
        }

        if (needSetTime) {
            logger.info("${doorState.logPrefix}syncTime: needSetTime=true")
            // generate unix time to an integer
            val timeToSet = Time(
                time = (System.currentTimeMillis() / 1000).toInt(),
                sync = 1
            )
            logger.info("${doorState.logPrefix}syncTime: setting time on device: $timeToSet")
            // The failure is logged without rethrowing, so a lock that refuses the time write can
            // still connect.
            try {
                api.putTime(timeToSet)
            } catch (e: Exception) {
                logger.warn("${doorState.logPrefix}syncTime: failed to set time on device: $timeToSet: $e")
            }
        }

    }

    // Compares the lock's two configuration blocks with the targets Domain2TanLock derives from
    // this door's dev-mod configuration, and writes each block only when it differs. The check
    // uses ==, so it relies on equality of the returned objects. The two blocks are handled on
    // their own, so one can be written while the other is left unchanged. Exceptions go to
    // doConnect.
    private fun syncTamLegic(doorState: DoorState) {
        val api = doorState.api as TanLockApi
        val tanLockDoorStateExtension = doorState.ext as TanLockDoorStateExtension
        val domain2TanLock = doorState.domain2api as Domain2TanLock

        val tamLegic = api.getTamLegic()
        logger.info("${doorState.logPrefix}syncTamLegic: tamLegic=$tamLegic")
        val tamLegicLoopApp = api.getTamLegicLoopApp()
        logger.info("${doorState.logPrefix}syncTamLegic: tamLegicLoopApp=$tamLegicLoopApp")
        val targetTamLegic = domain2TanLock.toTamLegic(tanLockDoorStateExtension.tanLockDoorDevModConfig)
        if (tamLegic == targetTamLegic) {
            logger.info("${doorState.logPrefix}syncTamLegic: TamLegic matches target")
        } else {
            logger.info("${doorState.logPrefix}syncTamLegic: TamLegic does not match target, will update")
            logger.info("${doorState.logPrefix}syncTamLegic: tamLegic=$tamLegic")
            logger.info("${doorState.logPrefix}syncTamLegic:   target=$targetTamLegic")
            api.putTamLegic(targetTamLegic)

        }

        val targetTamLegicLoopApp = domain2TanLock.toTamLegicLoopApp(tanLockDoorStateExtension.tanLockDoorDevModConfig)
        if (tamLegicLoopApp == targetTamLegicLoopApp) {
            logger.info("${doorState.logPrefix}syncTamLegic: TamLegicLoopApp matches target")
        } else {
            logger.info("${doorState.logPrefix}syncTamLegic: TamLegicLoopApp does not match target, will update")
            logger.info("${doorState.logPrefix}syncTamLegic: tamLegicLoopApp=$tamLegicLoopApp")
            logger.info("${doorState.logPrefix}syncTamLegic:   target=$targetTamLegicLoopApp")
            api.putTamLegicLoopApp(targetTamLegicLoopApp)
        }

    }

    // Returns the highest seqNo among saved events for this door, or null when there are none. The
    // query sorts by seqNo in descending order and takes a single row. The session is closed in
    // every case, including on an exception.
    private fun findMostRecentEvtSeqNo(doorState: DoorState): Long? {
        val session = dbFacade.openSessionNoCache()
        try {
            val c = session.createCriteria(Evt::class.java)

            c.add(
                Restrictions.eq(
                    ObjPropertyAuto.Evt.evtDevRef.propertyName + "." + ObjPropertyAuto.EvtDevRef.unid.propertyName,
                    doorState.doorUnid
                )
            )

            // Events without a sequence number are excluded, so they can never be picked as the
            // newest.
            c.add(Restrictions.isNotNull(ObjPropertyAuto.Evt.seqNo.propertyName))
            c.addOrder(Order.desc(ObjPropertyAuto.Evt.seqNo.propertyName))

            val list = c.setMaxResults(1).list()

            if (list.isEmpty()) {
                return null
            }

            val mostRecent = list[0] as Evt
            return mostRecent.seqNo
        } finally {
            dbFacade.closeSession(session)
        }
    }


    // Sends all online-related aspects in one call: comm state ONLINE with a DOOR_ONLINE event,
    // the encryption state that matches the scheme used in doConnect, and the version and board
    // from the extension. The software update flow calls it again after the reboot so that the new
    // version is recorded.
    override fun reportOnline(doorState: DoorState) {
        val tanLockDoorStateExtension = doorState.ext as TanLockDoorStateExtension
        dbFacade.changeDevAspectState(
            doorState.logPrefix,
            doorState.doorUnid!!,
            CommStateDelta(
                CommState.ONLINE,
                EvtBuilder(EvtCode.DOOR_ONLINE)
                    .evtDevRef(doorState.doorRef)
                    .evtAccountRef(doorState.accountRef)
                    .evtPartitionRef(doorState.partitionRef)
            ),
            CommEncryptionStateDelta(
                if (doorState.doorDisableEncryption) CommEncryptionState.UNENCRYPTED else CommEncryptionState.ENCRYPTED,
            ),
            DataDelta(
                DevAspect.SOFTWARE_VERSION,
                tanLockDoorStateExtension.softwareVersion,
            ),
            DataDelta(
                DevAspect.EXTERNAL_0,
                tanLockDoorStateExtension.board,
            )
        )
    }



    // The getVersion call serves as the liveness check, since any exception from it goes up to the
    // caller. Each maintenance pass also runs syncTime again, so drift is corrected regularly and
    // not only at connect. The version read here is only logged and does not update the extension.
    override fun doMaintainConnect(doorState: DoorState) {
        val api = doorState.api as TanLockApi

        val version = api.getVersion()

        syncTime(doorState)

        if (logger.isDebugEnabled) {
            logger.debug("${doorState.logPrefix}Maintained connection to TANLock API version $version")
        }
    }

    // Builds a fresh cache from the lock and replaces any earlier one, so the cache always starts
    // from the lock's current users and media. It then logs every cached object at info level.
    override fun doLoadCache(doorState: DoorState) {
        val cache = TanLockApiCache()
        cache.load(doorState.api as TanLockApi)
        doorState.cache = cache

        logger.info("${doorState.logPrefix}doLoadCache")
        for (o in cache.allUser) {
            logger.info("${doorState.logPrefix} User: $o")
        }
        for (o in cache.allMedium) {
            logger.info("${doorState.logPrefix} Medium: $o")
        }
    }

    // When the sync state tracker has no entries, a selective delete walk is started to clear
    // objects from the lock that the sync state does not know about. The DB session is closed
    // before anything else happens, so the walk never holds it.
    override fun doConnectSync(doorState: DoorState) {
        val session = dbFacade.openSessionNoCache()
        val syncStateTrackerIsEmpty = try {
            doorState.syncStateTracker.isEmpty(session)
        } finally {
            dbFacade.closeSession(session)
        }

        if (syncStateTrackerIsEmpty) {
            logger.info("${doorState.logPrefix}doConnectSync syncStateTrackerIsEmpty=true, initiating selective delete")

            // The iterator must be in place before the task runs, because the task returns at once
            // when it finds no iterator.
            doorState.selectiveDeleteIterator = TanLockSelectiveDeleteIterator()
            executor.submit(doorState.doorUnid, doorState.logPrefix, SelectiveDeleteTask(doorState.doorUnid!!, doorState.logPrefix))

        } else {
            logger.info("${doorState.logPrefix}doConnectSync syncStateTrackerIsEmpty=false")
        }
    }

    // Handles one page of one entity class per run, then queues a new instance of itself for the
    // next page under the same door key. This way no single executor task runs for the whole walk.
    inner class SelectiveDeleteTask(private val doorUnid: Int, private val logPrefix: String) : Runnable {
        // Set by doRunInner only after a page was processed and more pages remain.
        private var resubmit = false

        override fun run() {
            // doRunInner catches and logs its own exceptions; the finally block decides about
            // resubmission in every case, including early returns and errors.
            try {
                doRunInner()
            } finally {
                if (resubmit) {
                    logger.info("${logPrefix}SelectiveDeleteTask: doorUnid=$doorUnid: resubmitting")
                    executor.submit(doorUnid, logPrefix, SelectiveDeleteTask(doorUnid, logPrefix))
                } else {
                    logger.info("${logPrefix}SelectiveDeleteTask: doorUnid=$doorUnid: not resubmitting")
                }
            }
        }

        /**
         * Reads one page of users or media from the lock and deletes every entry whose id is not a
         * remote tag in the sync state, then moves the iterator on. Any exception is logged,
         * resubmit stays false and the walk ends. For example, 1000 users on page 0 gives nextPage
         * 1, while 200 users on a later page gives null, which is passed to update for the user
         * class.
         */
        private fun doRunInner() {
            resubmit = false // by default

            try {

                val doorState = getOnlineDoorStateByUnid(doorUnid)
                // Without an iterator, or with nothing left to walk, the method returns with
                // resubmit false, which ends the task chain.
                val selectiveDeleteIterator: TanLockSelectiveDeleteIterator = doorState.selectiveDeleteIterator ?: return
                if (!selectiveDeleteIterator.hasMore()) return

                val api = doorState.api as TanLockApi

                // classIndex follows the insertion order of selectiveDeleteClasses: 0 is User and
                // 1 is Medium.
                val clazz = selectiveDeleteClasses.elementAt(selectiveDeleteIterator.classIndex)
                val list: List<Any> = when (clazz) {
                    User::class.java -> api.getUsers(selectiveDeleteIterator.page)
                    Medium::class.java -> api.getMediums(selectiveDeleteIterator.page)
                    else -> throw Exception("SelectiveDeleteTask: unknown class: $clazz")
                }
                // This mapping from User to CRED_HOLDER and from Medium to CRED matches the one
                // domain2ApiDelete uses.
                val syncObjType: SyncObjType = when (clazz) {
                    User::class.java -> SyncObjType.CRED_HOLDER
                    Medium::class.java -> SyncObjType.CRED
                    else -> throw Exception("SelectiveDeleteTask: unknown class: $clazz")
                }

                // nextPage is worked out from the size of the page before any delete is made on
                // the lock.
                val nextPage =
                    if (list.size < SELECTIVE_DELETE_PAGE_SIZE) {
                        // Means there are no more items, since if there were, they would have returned the full 1000 to this query
                        null
                    } else {
                        selectiveDeleteIterator.page + 1
                    }

                logger.info("${logPrefix}SelectiveDeleteTask: $selectiveDeleteIterator: ${list.size} items")
                for (element in list) {
                    logger.info("${logPrefix}SelectiveDeleteTask: $element")
                }

                // An empty page skips all checks but still updates the iterator below, so the walk
                // moves past it.
                if (list.isNotEmpty()) {

                    val idsToRemove = ArrayList<Int>()

                    // For each item in list, use the helper method getId to extract the id
                    val session = dbFacade.openSessionNoCache()
                    try {
                        for (item in list) {
                            // The lock id, written as a string, is the remote tag that
                            // executeSyncTaskElement records when it creates an object. A match
                            // therefore means the object belongs to the sync state.
                            val id = getId(item)

                            // Check if syncStateTracker has an entry for this class and id
                            val syncStateElement = doorState.syncStateTracker.getSyncStateElement_MatchingRemoteTag(
                                session,
                                syncObjType,
                                id.toString()
                            )
                            // Objects that are known to the sync state are kept even when their
                            // content differs, because the regular sync handles them.
                            if (syncStateElement == null) {
                                // This ID didn't come from the sync state, so it is removed from the door.
                                logger.info("${logPrefix}SelectiveDeleteTask: no syncStateElement for class=$clazz id=$id")
                                idsToRemove.add(id)
                            }
                        }
                    } finally {
                        // The session is closed before any deletes, so no DB session stays open
                        // during the network calls.
                        dbFacade.closeSession(session)
                    }

                    if (idsToRemove.isNotEmpty()) {
                        logger.info("${logPrefix}SelectiveDeleteTask: removing ${idsToRemove.size} $syncObjType items")
                        // Deletes run one at a time. The first failure throws to the catch below,
                        // which leaves the rest of this page in place and ends the walk.
                        for (id in idsToRemove) {
                            logger.info("${logPrefix}SelectiveDeleteTask: removing $clazz id=$id")
                            when (clazz) {
                                User::class.java -> api.deleteUser(id)
                                Medium::class.java -> api.deleteMedium(id)
                                else -> throw Exception("SelectiveDeleteTask: unknown class: $clazz")
                            }
                        }
                    } else {
                        logger.info("${logPrefix}SelectiveDeleteTask: no items to remove")
                    }
                }

                val before = selectiveDeleteIterator.toString()
                selectiveDeleteIterator.update(nextPage)
                val after = selectiveDeleteIterator.toString()
                logger.info("${logPrefix}SelectiveDeleteTask: $before -> $after")

                // The task is queued again only when the iterator still has pages or classes left
                // after the update.
                resubmit = selectiveDeleteIterator.hasMore()

            } catch (e: Exception) {
                logger.warn("${logPrefix}SelectiveDeleteTask: doorUnid=$doorUnid: $e", e)
            }

        }

    }

    // Carries the converted user together with the unids of the creds that the holder references.
    // executeSyncTaskElement_CRED_HOLDER takes it apart again.
    data class UserWithCredUnids(val user: User, val credUnids: Set<Int>)

    // Builds an API object that carries only the id parsed from the remote tag, because the delete
    // path in SyncAdapter uses the remote tag and just checks that apiDelete is non-null. Other
    // types, or a null remote tag, give null, and executeSyncTaskElement then does nothing. A
    // remote tag that is not a number makes toInt throw.
    override fun domain2ApiDelete(doorState: DoorState, taskElement: ApiSyncTaskElement, session: Session) {

        val remoteTag = taskElement.syncStateElement.remoteTag

        val apiDelete: Any? = when (taskElement.syncObjType) {
            SyncObjType.CRED_HOLDER -> if (remoteTag != null) User(remoteTag.toInt(), "", false) else null
            SyncObjType.CRED -> if (remoteTag != null) Medium(remoteTag.toInt(), "", 0, MediumType.SIMPLE_UID) else null
            else -> null
        }

        // record the result in the taskElement
        taskElement.apiDelete = apiDelete

        if (taskElement.apiDelete == null) {
            logger.warn("${doorState.logPrefix}domain2ApiDelete: TODO: ${taskElement.syncObjType} for remoteTag=$remoteTag")
        }
    }

    // Turns the changed domain object into what executeSyncTaskElement expects for its type: a
    // UserWithCredUnids for holders, a Medium for creds, and a set of cred unids for schedules and
    // door privileges. A null result means nothing will be written for this element. The result is
    // stored on the task element, where executeSyncTaskElement picks it up.
    override fun domain2ApiUpdate(doorState: DoorState, taskElement: ApiSyncTaskElement, session: Session) {
        val domain2TanLock = doorState.domain2api as Domain2TanLock
        val apiObject: Any? = when (taskElement.syncObjType) {
            SyncObjType.CRED_HOLDER -> {
                val obj = taskElement.obj as CredHolder
                val credUnids = credUnidsReferencedByCredHolder(obj)
                logger.info("${doorState.logPrefix}domain2ApiUpdate: ${CredHolderRef(obj)} -> credUnids: $credUnids")
                UserWithCredUnids(
                    domain2TanLock.toUser(obj),
                    credUnids
                )
            }
            SyncObjType.CRED -> {
                val obj = taskElement.obj as Cred
                // A cred without a holder cannot become a medium, because every medium is linked
                // to a lock user; the exception marks the cred as not convertible.
                if (obj.credHolder == null) {
                    throw UnconvertableDomainObjectException("Cred has no credHolder")
                }

                val credHolderSyncStateElement =
                    doorState.syncStateTracker.getSyncStateElement_MatchingObjUnid(
                        session,
                        SyncObjType.CRED_HOLDER,
                        obj.credHolder!!.unid!!
                    )
                // A holder that has not been synced to the lock yet has no user id, so the cred is
                // left out this round and null is stored.
                if (credHolderSyncStateElement == null) {
                    logger.warn("${doorState.logPrefix}domain2ApiUpdate: ${CredRef(obj)} has no credHolder syncStateElement")
                    null
                } else if (credHolderSyncStateElement.remoteTag == null ){
                    logger.warn("${doorState.logPrefix}domain2ApiUpdate: ${CredRef(obj)} has no credHolder remoteTag")
                    null
                } else {
                    // The holder's remote tag is the lock's user id, and it becomes the medium's
                    // userId.
                    val credHolderId = credHolderSyncStateElement.remoteTag!!.toInt()
                    domain2TanLock.toMedium(obj, credHolderId)
                }
            }
            SyncObjType.SCHED -> {
                val obj = taskElement.obj as Sched
                val credUnids = credUnidsReferencedBySched(obj)
                logger.info("${doorState.logPrefix}domain2ApiUpdate: ${SchedRef(obj)} -> credUnids.size: ${credUnids.size}")
                // An empty set becomes null, so a schedule that no cred uses leads to no work at
                // all.
                if (credUnids.isEmpty()) null else credUnids
            }
            SyncObjType.PRIV -> {
                val objUntyped = taskElement.obj as Priv
                // Only door privileges can affect creds on this lock, so every other privilege
                // type gives null.
                if (objUntyped.privType != PrivType.DOOR) null else {
                    val obj = ObjectModel.proxySafeCast(objUntyped, DoorAccessPriv::class.java)!!
                    val credUnids = credUnidsReferencedByPriv(obj)
                    logger.info("${doorState.logPrefix}domain2ApiUpdate: ${DoorAccessPrivRef(obj)} -> credUnids.size: ${credUnids.size}")
                    if (credUnids.isEmpty()) null else credUnids
                }
            }
            else -> null
        }

        // record the result in the taskElement
        taskElement.apiUpdate = apiObject

        if (taskElement.apiUpdate == null) {
            logger.info("${doorState.logPrefix}domain2ApiUpdate: ${taskElement.syncObjType}: no apiUpdate")
        } else {
            logger.info("${doorState.logPrefix}domain2ApiUpdate: ${taskElement.syncObjType}: ${taskElement.apiUpdate}")
        }
    }

    // apiUpdate takes precedence over apiDelete. When both are null, only a log line is written.
    // CRED goes straight to the medium adapter, while holders, schedules and privileges go through
    // helpers that also deal with the affected creds. Any other type is ignored.
    override fun executeSyncTaskElement(doorState: DoorState, taskElement: ApiSyncTaskElement) {

        if (taskElement.apiUpdate != null) {
            logger.info("${doorState.logPrefix}executeSyncTaskElement: syncObjType=${taskElement.syncObjType}, apiUpdate: ${taskElement.apiUpdate}, syncUpdateSpec=${taskElement.syncUpdateSpec}")
        } else if (taskElement.apiDelete != null) {
            logger.info("${doorState.logPrefix}executeSyncTaskElement: syncObjType=${taskElement.syncObjType}, apiDelete: ${taskElement.apiDelete}")
        } else {
            logger.info("${doorState.logPrefix}executeSyncTaskElement: syncObjType=${taskElement.syncObjType}, apiUpdate and apiDelete both null")
            return
        }

        when (taskElement.syncObjType) {
            SyncObjType.CRED_HOLDER -> executeSyncTaskElement_CRED_HOLDER(doorState, taskElement)
            SyncObjType.CRED -> SyncAdapter_Medium().executeSyncTaskElement(doorState, taskElement)
            SyncObjType.SCHED -> executeSyncTaskElement_SCHED(doorState, taskElement)
            SyncObjType.PRIV -> executeSyncTaskElement_PRIV(doorState, taskElement)
            else -> { /* no action */ }
        }
    }

    // With no UserWithCredUnids present, the element goes to the user adapter unchanged, which is
    // the delete path. Otherwise apiUpdate is swapped for the plain User, because the adapter
    // casts it to User. An update deletes the user and posts a new one, so the user id can change.
    // Media get their userId from the holder's remote tag, so the holder's creds are then handed
    // to rewindObjVersionToForceSync on the door's executor.
    private fun executeSyncTaskElement_CRED_HOLDER(doorState: DoorState, taskElement: ApiSyncTaskElement) {
        val userWithCredUnids = taskElement.apiUpdate as UserWithCredUnids? ?: return SyncAdapter_User().executeSyncTaskElement(doorState, taskElement)
        taskElement.apiUpdate = userWithCredUnids.user
        SyncAdapter_User().executeSyncTaskElement(doorState, taskElement)

        val credUnids = userWithCredUnids.credUnids
        logger.info("${doorState.logPrefix}executeSyncTaskElement_CRED_HOLDER objUnid=${taskElement.objUnid} credUnids=$credUnids")
        executor.submit(doorState.doorUnid, doorState.logPrefix) {
            rewindObjVersionToForceSync(doorState, SyncObjType.CRED, credUnids)
        }
    }

    // Schedules have no object of their own on the lock. Their whole effect is the set of affected
    // cred unids, which is handed to rewindObjVersionToForceSync on this thread.
    private fun executeSyncTaskElement_SCHED(doorState: DoorState, taskElement: ApiSyncTaskElement) {
        @Suppress("UNCHECKED_CAST")
        val credUnids = taskElement.apiUpdate as Set<Int>
        logger.info("${doorState.logPrefix}executeSyncTaskElement_SCHED credUnids.size=${credUnids.size}")

        rewindObjVersionToForceSync(doorState, SyncObjType.CRED, credUnids)
    }

    // Door privileges are handled like schedules: only the cred unids collected in
    // domain2ApiUpdate are handed to rewindObjVersionToForceSync.
    private fun executeSyncTaskElement_PRIV(doorState: DoorState, taskElement: ApiSyncTaskElement) {
        @Suppress("UNCHECKED_CAST")
        val credUnids = taskElement.apiUpdate as Set<Int>
        logger.info("${doorState.logPrefix}executeSyncTaskElement_PRIV credUnids.size=${credUnids.size}")

        rewindObjVersionToForceSync(doorState, SyncObjType.CRED, credUnids)
    }

    // Maps SyncAdapter operations onto lock users and the user part of the cache. The copy keeps
    // name and active, so two users compare equal exactly when id, name and active all match.
    inner class SyncAdapter_User : SyncAdapter<User>(User::class.java) {
        override fun getId(o: User): Int = o.id!!
        override fun createCopyWithId(id: Int?, o: User): User = User(id, o.name, o.active)
        override fun cacheGet(cache: TanLockApiCache, id: Int): User? = cache.getUser(id)
        override fun cacheGetAll(cache: TanLockApiCache): List<User> = cache.allUser
        override fun apiGet(api: TanLockApi, cache: TanLockApiCache, id: Int): User? = api.getUser(id)
        /**
         * The update is a delete followed by a post of a copy with a null id, so the lock assigns
         * a new id. For example, with remote tag "17": user 17 is deleted, the post returns 42,
         * and the caller moves the cache entry from 17 to 42 and records the remote tag "42".
         */
        override fun apiUpdate(api: TanLockApi, cache: TanLockApiCache, id: Int, o: User): Int {
            api.deleteUser(id)
            return api.postUser(createCopyWithId(null, o)).id
        }
        override fun cacheUpdate(cache: TanLockApiCache, o: User) { cache.updateUser(o) }
        override fun apiCreate(api: TanLockApi, o: User): Int = api.postUser(o).id
        override fun cacheCreate(cache: TanLockApiCache, o: User) = cache.createUser(o)
        override fun apiDelete(api: TanLockApi, id: Int) = api.deleteUser(id)
        override fun cacheDelete(cache: TanLockApiCache, id: Int)= cache.deleteUser(id)
    }

    // The same pattern as for users, applied to media. The copy keeps data, userId and type, so a
    // change in the linked user id also counts as a change.
    inner class SyncAdapter_Medium : SyncAdapter<Medium>(Medium::class.java) {
        override fun getId(o: Medium): Int = o.id!!
        override fun createCopyWithId(id: Int?, o: Medium): Medium = Medium(id, o.data, o.userId, o.type)
        override fun cacheGet(cache: TanLockApiCache, id: Int): Medium? = cache.getMedium(id)
        override fun cacheGetAll(cache: TanLockApiCache): List<Medium> = cache.allMedium
        override fun apiGet(api: TanLockApi, cache: TanLockApiCache, id: Int): Medium? = api.getMedium(id)
        /**
         * Like users, media are replaced by delete then post, so the returned id is normally
         * different from the id that was passed in.
         */
        override fun apiUpdate(api: TanLockApi, cache: TanLockApiCache, id: Int, o: Medium): Int {
            api.deleteMedium(id)
            return api.postMedium(createCopyWithId(null, o)).id
        }
        override fun cacheUpdate(cache: TanLockApiCache, o: Medium) { cache.updateMedium(o) }
        override fun apiCreate(api: TanLockApi, o: Medium): Int = api.postMedium(o).id
        override fun cacheCreate(cache: TanLockApiCache, o: Medium) = cache.createMedium(o)
        override fun apiDelete(api: TanLockApi, id: Int) = api.deleteMedium(id)
        override fun cacheDelete(cache: TanLockApiCache, id: Int) = cache.deleteMedium(id)
    }

    // Shared logic that brings one lock object in line with its task element and keeps
    // TanLockApiCache matching the lock. Subclasses supply only id access, copying, and the cache
    // and API calls. Change detection uses == on T, so T's equality decides when a write happens.
    @Suppress("UNUSED_PARAMETER", "unused")
    // T is a "tag class" that fixes the type of API objects that this SyncAdapter operates on.
    abstract inner class SyncAdapter<T>(private val apiClass: Class<T>) {
        abstract fun getId(o: T): Int
        abstract fun createCopyWithId(id: Int?, o: T): T
        abstract fun cacheGet(cache: TanLockApiCache, id: Int): T?
        open fun cacheFindMatch(cache: TanLockApiCache, o: T): T? = null
        abstract fun cacheGetAll(cache: TanLockApiCache): List<T>
        abstract fun apiGet(api: TanLockApi, cache: TanLockApiCache, id: Int): T?
        abstract fun apiUpdate(api: TanLockApi, cache: TanLockApiCache, id: Int, o: T): Int
        abstract fun cacheUpdate(cache: TanLockApiCache, o: T)  // called with new object (post-update).
        abstract fun apiCreate(api: TanLockApi, o: T): Int
        abstract fun cacheCreate(cache: TanLockApiCache, o: T)  // called with new object (post-create).
        abstract fun apiDelete(api: TanLockApi, id: Int)
        abstract fun cacheDelete(cache: TanLockApiCache, id: Int)
        /**
         * For an update with a remote tag that is cached, equal objects only restate the tag,
         * while different ones are replaced and the cache follows the id that comes back. A
         * missing tag or a cache miss leads to a create. A delete needs a remote tag. HTTP 400 is
         * logged and skipped; other HTTP errors are rethrown to the caller.
         */
        fun executeSyncTaskElement(doorState: DoorState, taskElement: ApiSyncTaskElement) {
            val syncObjType = taskElement.syncObjType
            val api = doorState.api as TanLockApi
            val cache = doorState.cache as TanLockApiCache

            val remoteTag = taskElement.syncStateElement.remoteTag

            logger.info("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): ${apiClass.simpleName} remoteTag=$remoteTag")

            if (taskElement.apiUpdate != null) {
                @Suppress("UNCHECKED_CAST")
                val apiUpdate = taskElement.apiUpdate as T
                var create = false
                if (remoteTag != null) {
                    val id = remoteTag.toInt()  // String to Int
                    // The remote tag's id is put on the converted object, so that == against the
                    // cached object compares complete objects including the id.
                    val apiObjectWithId = createCopyWithId(id, apiUpdate)
                    // A remote tag that is not in the cache means the object is gone from the
                    // lock, so it is created again and receives a new tag.
                    val existingFromCache = cacheGet(cache, id)
                    if (existingFromCache != null) {

                        logger.info("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): existingFromCache: $existingFromCache")

                        if (SANITY_CHECK_CACHE_AGAINST_API) {
                            val existingFromApi = apiGet(api, cache, id)
                            if (logger.isDebugEnabled) {
                                logger.debug("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): existingFromApi:   $existingFromApi")
                            }
                            if (existingFromCache != existingFromApi) {
                                logger.warn("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): existingFromCache != existingFromApi")
                                logger.warn("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): existingFromApi:   $existingFromApi")
                                logger.warn("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): existingFromCache: $existingFromCache")
                            }
                        }

                        // When nothing changed there is no API call; the existing remote tag is
                        // written back so that the sync state keeps it.
                        if (apiObjectWithId == existingFromCache) {
                            logger.info("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): no relevant change to ${apiClass.simpleName}, not updating: $existingFromCache")
                            if (logger.isDebugEnabled) {
                                logger.debug("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): apiUpdateWithId:   $apiObjectWithId")
                                logger.debug("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): existingFromCache: $existingFromCache")
                            }

                            // syncUpdateSpec may be null; in that case no remote tag is recorded.
                            taskElement.syncUpdateSpec?.remoteTag = remoteTag

                        } else {
                            logger.info("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): relevant change to ${apiClass.simpleName}, deleting and re-adding")
                            if (logger.isDebugEnabled) {
                                logger.debug("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): apiUpdateWithId:   $apiObjectWithId")
                                logger.debug("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): existingFromCache: $existingFromCache")
                            }
                            var updatedId: Int?
                            try {
                                updatedId = apiUpdate(api, cache, id, apiUpdate)
                                val updated = createCopyWithId(updatedId, apiUpdate)
                                logger.info("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): updated: $updated")
                                // The ids differ after a delete and re-create, so the old cache
                                // entry is removed and the new one added. Equal ids update the
                                // cached entry in place.
                                if (updatedId != id) {
                                    logger.info("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): updatedId != remoteTagInt: $updatedId != $id, due to delete/recreate")
                                    cacheDelete(cache, id)
                                    cacheCreate(cache, updated)
                                } else {
                                    cacheUpdate(cache, updated)
                                }
                            } catch (e: HttpStatusCodeException) {
                                if (e.statusCode == 400) {
                                    // See note below
                                    logger.warn("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): received ${e.statusCode}, logging and carrying on.  Was attempting to update ${apiClass.simpleName} ${apiUpdate}: $e")
                                    // The old object was deleted before the re-add was refused: forget its id, so that a later sync creates it.
                                    cacheDelete(cache, id)
                                    // A null id clears the remote tag below, so the next sync of
                                    // this object takes the create path.
                                    updatedId = null
                                    // TODO: Maybe we should have a tangent to the main StateSync engine for objects
                                    //  which produce 400s so that we don't repeatedly try to re-sync them and
                                    //  produce warnings.
                                } else {
                                    throw e
                                }
                            }

                            // The remote tag is set to the new id, or cleared when the update was
                            // refused with 400.
                            taskElement.syncUpdateSpec?.remoteTag =
                                updatedId?.toString()  // Int to String
                        }
                    } else {
                        logger.info("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): existing ${apiClass.simpleName} with id=$id not found, will create")
                        create = true
                    }
                } else {
                    create = true
                }
                // Reached when there is no remote tag, or when the tagged object is no longer in
                // the cache.
                if (create) {
                    try {
                        val createdId = apiCreate(api, apiUpdate)
                        val created = createCopyWithId(createdId, apiUpdate)
                        logger.info("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): created: $created")
                        cacheCreate(cache, created)

                        // The id comes from the copy made with the id returned by the create, and
                        // it becomes the remote tag.
                        val id = getId(created)
                        taskElement.syncUpdateSpec?.remoteTag =
                            id.toString()  // Int to String
                        logger.info("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): created ${apiClass.simpleName}, id=$id")
                    } catch (e: HttpStatusCodeException) {
                        if (e.statusCode == 400) {
                            // A 400 from the door is logged and the object is skipped, so that a single
                            // rejected object does not stop the rest of the sync.
                            logger.warn("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): received ${e.statusCode}, logging and carrying on.  Was attempting to create ${apiClass.simpleName} ${apiUpdate}: $e")
                        } else {
                            throw e
                        }
                    }
                }
            } else if (taskElement.apiDelete != null) {
                // Without a remote tag there is no id to delete, so only a warning is written.
                if (remoteTag != null) {
                    val id = remoteTag.toInt()  // String to Int
                    logger.info("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): deleting ${apiClass.simpleName} with id=${id}")
                    try {
                        // The cache entry is removed only after the API delete succeeds, so a 400
                        // leaves the cache unchanged.
                        apiDelete(api, id)
                        cacheDelete(cache, id)
                    } catch (e: HttpStatusCodeException) {
                        if (e.statusCode == 400) {
                            // See note above
                            logger.warn("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): received ${e.statusCode}, logging and carrying on.  Was attempting to delete ${apiClass.simpleName} ${taskElement.apiDelete}: $e")
                        } else {
                            throw e
                        }
                    }
                } else {
                    logger.warn("${doorState.logPrefix}executeSyncTaskElement ($syncObjType): delete: cannot delete ${apiClass.simpleName} without remoteTag")
                }
            }
        }
    }

    // After the base handling, any newly inserted placeholder controllers are marked online and
    // encrypted with the server's own software version, the same as InitialDevStateRunnable does
    // at startup. The first loop is a cheap scan, so no session is opened when the batch holds no
    // Controller insert.
    override fun onDbChanges_CorrectThread(changes: List<DbChange>) {
        super.onDbChanges_CorrectThread(changes)

        if (logger.isTraceEnabled) {
            logger.trace("onDbChanges_CorrectThread (override)")
        }

        // If there is a change to Controller insert
        // discover platform device.
        var match = false
        for (change in changes) {
            if (change.op == DbChangeOp.INSERT && change.clazz == Controller::class.java) {
                match = true
            }
        }
        if (!match) return

        val session = dbFacade.openSessionNoCache()
        try {
            for (change in changes) {
                if (change.op == DbChangeOp.INSERT && change.clazz == Controller::class.java) {
                    // The row can be gone by the time this runs; a null result is skipped.
                    val devObj = session.get(Controller::class.java, change.unid)
                    if (devObj != null) {
                        if (devObj.devMod == DevMod.IO_CONTROLLER_FATH_TANLOCK_API_PLACEHOLDER) {
                            dbFacade.changeDevAspectState(
                                "",
                                session,
                                devObj,
                                CommStateDelta(CommState.ONLINE),
                                CommEncryptionStateDelta(CommEncryptionState.ENCRYPTED),
                                DataDelta(
                                    DevAspect.SOFTWARE_VERSION,
                                    SoftwareVersion.VERSION,
                                )
                            )
                        }
                    }
                }
            }

            // The commit happens only when a transaction was opened on this session, so a batch
            // that changed nothing commits nothing.
            if (DbFacade.transactionActive(session)) {
                DbFacade.flushAndCommit(session)
            }
        } finally {
            dbFacade.closeSession(session)
        }
    }

    // Command received events
    override fun doorMomentaryUnlock_singleDev(
        sessionHolder: SessionHolder,
        door: Door,
        doorMomentaryUnlockDevActionParams: DoorMomentaryUnlockDevActionParams?
    ) {
        // A door that this driver does not serve is refused at once, on the caller's thread; the
        // unlock itself runs later on the executor.
        if (!doorServicedByThisDriver(door)) {
            throw IllegalArgumentException("Door not serviced by this driver: ${DoorRef(door)}")
        }

        executor.submit(door.unid, logPrefix(door), DoorMomentaryUnlockTask(DoorRef(door)))
    }

    // Opens the lock once through the API. An offline door is logged at info level, and any other
    // error is logged at warn with its stack trace. No result reaches the caller of
    // doorMomentaryUnlock_singleDev.
    inner class DoorMomentaryUnlockTask(private val doorRef: DoorRef) : Runnable {
        override fun run() {
            try {
                val doorState = getOnlineDoorStateByUnid(doorRef.unid!!)
                val api = doorState.api as TanLockApi
                logger.info("${doorState.logPrefix}DoorMomentaryUnlockTask: unlocking")
                val lockOpen = api.lockOpen()
                logger.info("${doorState.logPrefix}DoorMomentaryUnlockTask: lockOpen=$lockOpen")
            } catch (e: DoorOfflineException) {
                logger.info("DoorMomentaryUnlockTask: doorRef=$doorRef: $e")
            } catch (e: Exception) {
                logger.warn("DoorMomentaryUnlockTask: doorRef=$doorRef: $e", e)
            }
        }
    }

    // Reads the lock's info and writes MAC address, serial number, version, board and two activity
    // states in one call. A lock sensor value of true means locked, so DOOR_UNLOCKED is INACTIVE;
    // a handle sensor value of true gives DOOR_OPEN ACTIVE.
    override fun pollDevState(doorState: DoorState) {
        val api = doorState.api as TanLockApi
        val tanLockDoorStateExtension = doorState.ext as TanLockDoorStateExtension

        val info = api.getInfo()

        val macAddr = info.network.macaddr
        val serialNumber = info.device.serialno

        val lockState = info.sensor.lock
        val handleState = info.sensor.handle


        dbFacade.changeDevAspectState(
            doorState.logPrefix,
            doorState.doorUnid!!,
            DataDelta(
                DevAspect.MAC_ADDRESS,
                macAddr
            ),
            DataDelta(
                DevAspect.SERIAL_NUMBER,
                serialNumber
            ),
            DataDelta(
                DevAspect.SOFTWARE_VERSION,
                tanLockDoorStateExtension.softwareVersion
            ),
            DataDelta(
                DevAspect.EXTERNAL_0,
                tanLockDoorStateExtension.board
            ),
            ActivityStateDelta(
                DevAspect.DOOR_UNLOCKED,
                if (lockState) ActivityState.INACTIVE else ActivityState.ACTIVE
            ),
            ActivityStateDelta(
                DevAspect.DOOR_OPEN,
                if (handleState) ActivityState.ACTIVE else ActivityState.INACTIVE
            )
        )
    }

    // At startup, marks every placeholder controller online and encrypted with the server software
    // version. Any failure is logged at error level and never reaches the executor.
    inner class InitialDevStateRunnable() : Runnable {

        override fun run() {
            try {
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }
        }

        private fun runSafe() {
            val session = dbFacade.openSession()
            try {
                @Suppress("UNCHECKED_CAST")
                val cList = session.createCriteria(Controller::class.java)
                    .add(
                        Restrictions.eq(
                            ObjPropertyAuto.Controller.devMod.propertyName,
                            DevMod.IO_CONTROLLER_FATH_TANLOCK_API_PLACEHOLDER
                        )
                    )
                    .list() as List<Controller>
                for (controller in cList) {
                    dbFacade.changeDevAspectState(
                        "",
                        session,
                        controller,
                        CommStateDelta(CommState.ONLINE),
                        CommEncryptionStateDelta(CommEncryptionState.ENCRYPTED),
                        DataDelta(
                            DevAspect.SOFTWARE_VERSION,
                            SoftwareVersion.VERSION,
                        )
                    )
                }

                if (DbFacade.transactionActive(session)) {
                    DbFacade.flushAndCommit(session)
                }
            } finally {
                dbFacade.closeSession(session)
            }
        }
    }

    // The reboot is only queued here. Results and errors are logged by the runnable and never
    // returned to the caller.
    override fun doorReboot_singleDev(sessionHolder: SessionHolder, door: Door) {
        logger.info("${logPrefix(door)}doorReboot_singleDev: ${DoorRef(door)}")

        executor.submit(
            door.unid,
            DoorReboot_singleDevRunnable(door.unid!!)
        )
    }

    // Does nothing while the driver is stopping. The fallback log prefix is used until the online
    // door state has been found. Every exception ends up as a warning.
    inner class DoorReboot_singleDevRunnable(private val doorUnid: Int) : Runnable {
        override fun run() {
            if (stopping) {
                return
            }
            var logPrefix = "[Door unid=$doorUnid] "
            try {
                val doorState = getOnlineDoorStateByUnid(doorUnid)
                logPrefix = doorState.logPrefix

                doorReboot_singleDev_correctThread(doorState)
            } catch (e: Exception) {
                logger.warn("${logPrefix}doorReboot_singleDev_correctThread: $e")
            }
        }
    }

    private fun doorReboot_singleDev_correctThread(doorState: DoorState) {
        val api = doorState.api as TanLockApi

        logger.info("${doorState.logPrefix}doorReboot_singleDev_correctThread: rebooting")
        api.reboot()
    }


    // The update is queued under the door's key, so it runs in order with the door's other work on
    // the executor.
    override fun doorSoftwareUpdate_singleDev(
        sessionHolder: SessionHolder,
        door: Door,
        params: SoftwareUpdateDevActionParams
    ) {
        logger.info("${logPrefix(door)}doorSoftwareUpdate_singleDev: ${DoorRef(door)}")

        executor.submit(
            door.unid,
            logPrefix(door),
            DoorSoftwareUpdate_singleDevRunnable(door.unid!!, params)
        )
    }

    // Follows the same pattern as the reboot runnable: it skips while stopping, uses a fallback
    // log prefix, and reports failures only as warnings.
    inner class DoorSoftwareUpdate_singleDevRunnable(
        private val doorUnid: Int,
        private val params: SoftwareUpdateDevActionParams
    ) : Runnable {
        override fun run() {
            if (stopping) {
                return
            }
            var logPrefix = "[Door unid=$doorUnid] "
            try {
                val doorState = getOnlineDoorStateByUnid(doorUnid)
                logPrefix = doorState.logPrefix

                doorSoftwareUpdate_singleDev_correctThread(doorState, params)
            } catch (e: Exception) {
                logger.warn("${logPrefix}doorSoftwareUpdate_singleDev_correctThread: $e")
            }
        }
    }

    // Checks the parameters, the file and the firmware state. It then marks SOFTWARE_UPDATE
    // active, uploads the file, starts the upgrade, reboots, waits for the lock to answer again,
    // confirms the firmware and reports the door online. The finally block always clears
    // SOFTWARE_UPDATE. When success was never reached, it also saves a SOFTWARE_UPDATE_FAILED
    // event, including when the update stops early because the driver is stopping.
    private fun doorSoftwareUpdate_singleDev_correctThread(doorState: DoorState, params: SoftwareUpdateDevActionParams) {

        logger.info("${doorState.logPrefix}doorSoftwareUpdate_singleDev_correctThread")

        if (params.softwareUpdate == null) {
            throw IllegalArgumentException("Missing SoftwareUpdate")
        }
        val softwareUpdate = params.softwareUpdate
        if (softwareUpdate.filename == null) {
            throw IllegalArgumentException("Missing SoftwareUpdate filename")
        }
        // A blank or null path falls back to SoftwareUpdate.getDefaultPath. The file is looked up
        // as the configured update root, then this path, then the filename; for example, root A
        // with path B and filename C gives A/B/C.
        val softwareUpdatePath =
            if (softwareUpdate.path.isNullOrBlank()) SoftwareUpdate.getDefaultPath(softwareUpdate)
            else softwareUpdate.path
        val fullPathAndFilename = File(
            File(daemonGlobals.daemonConfig.softwareUpdateConfig.softwareUpdatePath, softwareUpdatePath),
            softwareUpdate.filename
        )
        val versionNumber = softwareUpdate.versionNumber

        logger.info("${doorState.logPrefix}doorSoftwareUpdate_singleDev: name=${softwareUpdate.name} versionNumber=$versionNumber fullPathAndFilename=${fullPathAndFilename.absolutePath}")

        // The file is checked before anything touches the lock, so a missing file leaves the lock
        // and its state unchanged.
        if (!fullPathAndFilename.exists()) {
            throw Exception("File does not exist: ${fullPathAndFilename.absolutePath}")
        }

        val sourceFilename = fullPathAndFilename.name
        var success = false

        val tanLockDoorStateExtension = doorState.ext as TanLockDoorStateExtension
        val api = doorState.api as TanLockApi

        val firmware = api.getFirmware()
        logger.info("${doorState.logPrefix}firmware: $firmware")

        // Only an explicit false stops the update; null goes ahead. This throw comes before
        // SOFTWARE_UPDATE is marked active, so no failure event is saved for it.
        if (firmware.runningConfirmed == false) {
            throw Exception("runningConfirmed=false, reboot is needed before software update")
        }
        logger.info("${doorState.logPrefix}doorSoftwareUpdate_singleDev_correctThread: runningConfirmed=true, proceeding with update")

        // The aspect is set before the try block, so the finally below is what clears it again.
        dbFacade.changeDevAspectState(
            doorState.logPrefix,
            doorState.doorUnid!!,
            ActivityStateDelta(
                DevAspect.SOFTWARE_UPDATE,
                ActivityState.ACTIVE
            )
        )

        try {

            logger.info("${doorState.logPrefix}doorSoftwareUpdate_singleDev_correctThread: putting firmware file: ${fullPathAndFilename.path}")
            val firmwarePath = fullPathAndFilename.path
            api.putFirmware(firmwarePath)
            logger.info("${doorState.logPrefix}doorSoftwareUpdate_singleDev_correctThread: put firmware file complete.")

            logger.info("${doorState.logPrefix}doorSoftwareUpdate_singleDev_correctThread: invoking postFirmwareUpgrade")
            api.postFirmwareUpgrade()

            // Stopping here skips the reboot. success is still false, so the finally saves a
            // failure event.
            if (stopping) {
                logger.warn("${doorState.logPrefix}doorSoftwareUpdate_singleDev_correctThread: stopping, operation interrupted.")
                return
            }
            logger.info("${doorState.logPrefix}doorSoftwareUpdate_singleDev_correctThread: invoking reboot")

            api.reboot()
            // The door is marked offline right after the reboot request, because the lock will not
            // answer until it has restarted.
            reportOffline(doorState, CommOfflineReason.GENERIC)

            // Times are in milliseconds: 300000 is the overall limit and 30000 the first phase.
            // During the first 30 s the loop only sleeps 1 s at a time and checks stopping; after
            // that it calls getVersion until a call succeeds. For example, a reply at 45 s breaks
            // out, while no reply by 300 s throws, and the finally saves a failure event.
            val timeout = 300000
            val start = System.currentTimeMillis()
            var versionAfterReboot: Version? = null
            while (true) {
                val now = System.currentTimeMillis()
                if (now - start > timeout) {
                    throw Exception("Timeout waiting for reboot to complete")
                }
                if (now - start < 30000) {
                    if (stopping) {
                        logger.warn("${doorState.logPrefix}doorSoftwareUpdate_singleDev_correctThread: stopping, operation interrupted.")
                        return
                    }
                    Thread.sleep(1000)
                    continue
                }

                try {
                    versionAfterReboot = api.getVersion()
                    logger.info("${doorState.logPrefix}doorSoftwareUpdate_singleDev_correctThread: version after reboot: $versionAfterReboot")
                    break
                } catch (e: Exception) {
                    logger.info("${doorState.logPrefix}doorSoftwareUpdate_singleDev_correctThread: awaiting reboot: $e")
                    continue
                }
            }

            if (versionAfterReboot != null) {
                // Assume we are here after having completed a successful update, so update TanLockDoorStateExtension version.
                tanLockDoorStateExtension.softwareVersion = versionAfterReboot.version
                tanLockDoorStateExtension.board = versionAfterReboot.board
            }

            logger.info("${doorState.logPrefix}doorSoftwareUpdate_singleDev_correctThread: invoking postFirmwareConfirm")
            // The firmware is confirmed only after the lock has answered with its new version.
            api.postFirmwareConfirm()

            reportOnline(doorState)

            // success is set before the success event is saved, so a failure while saving that
            // event does not add a failure event as well.
            success = true

            dbFacade.saveEvt(
                doorState.logPrefix,
                EvtBuilder(EvtCode.SOFTWARE_UPDATE)
                    .evtDevRef(doorState.doorRef)
                    .evtAccountRef(doorState.accountRef)
                    .evtPartitionRef(doorState.partitionRef)
                    .data(sourceFilename)
            )
        } finally {

            // NOTE: finally covers stopping=true

            dbFacade.changeDevAspectState(
                doorState.logPrefix,
                doorState.doorUnid!!,
                ActivityStateDelta(
                    DevAspect.SOFTWARE_UPDATE,
                    ActivityState.INACTIVE
                )
            )

            if (!success) {
                dbFacade.saveEvt(
                    doorState.logPrefix,
                    EvtBuilder(EvtCode.SOFTWARE_UPDATE_FAILED)
                        .evtDevRef(doorState.doorRef)
                        .evtAccountRef(doorState.accountRef)
                        .evtPartitionRef(doorState.partitionRef)
                        .data(sourceFilename)
                )
            }
        }
    }

    // Pages through the lock's access log starting at the iterator's sqn and turns each new entry
    // into an event. Entries already saved, and events that already exist in the DB, are dropped.
    // All new events are saved in one transaction after the last page. The cache of saved logs is
    // updated only after the commit. Any exception clears the iterator, so the next poll starts
    // again from the newest saved event.
    override fun pollEvts(doorState: DoorState) {
        val logPrefix = doorState.logPrefix
        val api = doorState.api as TanLockApi

        val domain2api = doorState.domain2api as Domain2TanLock

        val tanLockDoorStateExtension = doorState.ext as TanLockDoorStateExtension
        val savedLogsCache = tanLockDoorStateExtension.savedLogsCache

        // On the first poll, or after an error, the sqn starts at the newest saved seqNo, or at 0
        // when there is none. Entries from that number on are requested again; those already saved
        // are dropped by savedLogsCache or by findDuplicateEvt.
        if (doorState.pollEvtsIterator == null) {
            doorState.pollEvtsIterator = TanLockPollEvtsIterator()
            val pollEvtsIterator = doorState.pollEvtsIterator!!

            // Initialize sqn to match most-recent saved event.
            // Note, assumes that log is maintained in strict order, with gap-less sqn.
            val mostRecentEvtSeqNo = findMostRecentEvtSeqNo(doorState)
            logger.info("${doorState.logPrefix}pollEvts: mostRecentEvtSeqNo=$mostRecentEvtSeqNo")

            pollEvtsIterator.sqn = mostRecentEvtSeqNo?.toInt() ?: 0
            pollEvtsIterator.hasMore = true
        }

        val pollEvtsIterator = doorState.pollEvtsIterator!!

        logger.info("${logPrefix}pollEvts sqn=${pollEvtsIterator.sqn}")

        // Both maps are keyed by Log, so matching depends on Log's equality. The insertion order
        // follows the log order.
        val savedLogs = LinkedHashMap<Log, Evt>()
        val previouslySavedLogs = LinkedHashMap<Log, Evt>()

        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)

            // When the door row is missing, the method returns before any log call, and the
            // iterator is kept for the next poll.
            val door = session.get(Door::class.java, doorState.doorUnid)
            if (door == null) {
                logger.info("${logPrefix}pollEvts: door not found")
                return
            }

            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}pollEvts")
            }

            var total: Int? = null

            val perPage = TanLockApi.DEFAULT_PAGE_SIZE

            val evtBuildersToSave = ArrayList<EvtBuilder>()
            val evtBuildersToEvent = LinkedHashMap<EvtBuilder, Log>()

            while (true) {
                val sqn = pollEvtsIterator.sqn
                if (logger.isTraceEnabled) {
                    logger.trace("${logPrefix}pollEvts: sqn=$sqn perPage=$perPage")
                }
                // Each request starts at the current sqn, which moves forward after every page
                // further down.
                val logList = api.getLog(sqn, perPage)

                if (total == null) {
                    total = logList.total
                }

                logger.info("${logPrefix}pollEvts: logList=$logList")

                // Logs that were already saved in an earlier poll are found in savedLogsCache
                // and collected in previouslySavedLogs, so they are skipped below.
                synchronized(savedLogsCache) {
                    for (log in logList.entries) {
                        val pair = savedLogsCache[log]
                        if (pair != null) {
                            previouslySavedLogs[log] = pair
                        }
                    }
                }

                // previouslySavedLogs grows across pages, so this filter also drops any entry that
                // was matched on an earlier page of this poll.
                val newLogs = logList.entries.filter { log ->
                    !previouslySavedLogs.containsKey(log)
                }

                if (logger.isTraceEnabled) {
                    logger.trace("${logPrefix}pollEvts: events: ${logList.entries.size} items, newLogs: ${newLogs.size}")
                }

                // Holds a medium-input entry that could not be turned into an event by itself. It
                // is passed as context when the next entry is converted, and cleared once an entry
                // converts. For example, if entry 50 is skipped and entry 51 converts, then 50 was
                // the context for 51. The value is reset at the start of each page.
                var prevMediumInputLog: Log? = null

                newLogs.forEach { log ->

                    if (log.sqn < sqn) {
                        logger.info("${logPrefix}pollEvts: log.sqn < sqn: ${log.sqn} < $sqn, ignoring")
                        return@forEach
                    }

                    // A skip is logged at info and a conversion failure at warn. Both give null,
                    // so neither stops the poll.
                    val evtBuilder: EvtBuilder? = try {
                        domain2api.toEvtBuilder(
                            log,
                            prevMediumInputLog,
                            dbFacade,
                            session,
                            door,
                            doorState.accountRef
                        )
                    } catch (e: SkipDomainObjectException) {
                        logger.info("${logPrefix}pollEvts: offending Event: $log")
                        logger.info("${logPrefix}pollEvts: toEvtBuilder: $e")
                        null
                    } catch (e: UnconvertableDomainObjectException) {
                        logger.warn("${logPrefix}pollEvts: offending Event: $log")
                        logger.warn("${logPrefix}pollEvts: toEvtBuilder: $e")
                        null
                    }

                    if (evtBuilder != null) {
                        prevMediumInputLog = null

                        // The door's account is added only when the converter did not set an
                        // account itself.
                        if (evtBuilder.evt.evtAccountRef == null && doorState.accountRef != null) {
                            evtBuilder.evtAccountRef(doorState.accountRef)
                        }


                        // This only finds events already in the DB, because nothing from this poll
                        // has been saved yet.
                        val duplicateOfExisting = DbFacade.findDuplicateEvt(session, evtBuilder.evt)

                        var isDuplicate: Boolean
                        if (duplicateOfExisting != null) {
                            isDuplicate = true
                            if (logger.isTraceEnabled) {
                                logger.trace("${doorState.logPrefix}pollEvts: duplicate Evt (skipping):  ${Logging.evtToString(evtBuilder.evt)}")
                                logger.trace("${doorState.logPrefix}pollEvts: duplicate of existing Evt: ${Logging.evtToString(duplicateOfExisting)}")
                            }
                        } else {
                            if (logger.isTraceEnabled) {
                                logger.trace("${doorState.logPrefix}pollEvts: no duplicate found for Evt: ${Logging.evtToString(evtBuilder.evt)}")
                            }
                            isDuplicate = false
                        }

                        if (!isDuplicate) {
                            if (logger.isDebugEnabled) {
                                logger.debug("${logPrefix}pollEvts: will save Evt: ${Logging.evtToString(evtBuilder.evt)}")
                            }
                            evtBuildersToSave.add(evtBuilder)
                            evtBuildersToEvent[evtBuilder] = log
                        }

                    } else {
                        if (log.name == LogName.MEDIUM_INPUT.code) {
                            prevMediumInputLog = log
                        }

                    }
                }

                // The sqn moves to one past the last entry on the page and never goes back. For
                // example, sqn 100 and a page ending at 149 gives 150.
                if (logList.entries.isNotEmpty() && logList.entries.last().sqn >= pollEvtsIterator.sqn) {
                    // Don't allow sequence number to go backwards
                    pollEvtsIterator.sqn = logList.entries.last().sqn + 1
                }

                // The end is detected by a short or empty page, compared with the page size the
                // lock reports in its response.
                if (logList.entries.isEmpty() || logList.entries.size < logList.pagesize) {
                    // This is sufficient to say we've hit the end, since we didn't get a full page
                    break
                }
                pollEvtsIterator.hasMore = true
            }
            pollEvtsIterator.hasMore = false

            // A null result from saveEvt means the event was not saved, so its log is not added to
            // the cache and later polls judge it again.
            for (evtBuilder in evtBuildersToSave) {
                if (logger.isTraceEnabled) {
                    logger.trace("${logPrefix}pollEvts: saving Evt: ${Logging.evtToString(evtBuilder.evt)}")
                }
                val savedEvt = dbFacade.saveEvt(logPrefix, session, evtBuilder)
                if (savedEvt != null) {
                    val log = evtBuildersToEvent[evtBuilder]!!
                    savedLogs[log] = savedEvt
                }
            }

            // The cache is updated only after a successful commit, so an event that was not
            // committed is never marked as saved.
            if (DbFacade.transactionActive(session)) {
                DbFacade.flushAndCommit(session)
                synchronized(savedLogsCache) {
                    // Remember the saved logs so that later polls skip them.
                    for (pair in savedLogs) {
                        savedLogsCache[pair.key] = pair.value
                    }
                }
            }
        } catch (e: Exception) {
            // Restart from the most recent saved event on the next poll.
            doorState.pollEvtsIterator = null
            throw e
        } finally {
            // The session is closed on every path, including the early return and the rethrow.
            DbFacade.closeSession(logger, session)
        }
    }
}
