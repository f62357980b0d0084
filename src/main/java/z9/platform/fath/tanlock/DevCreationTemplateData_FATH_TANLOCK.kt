/*
 * Builds device objects for the FATH TanLock platform from creation-template parameters.
 * generateData picks a path by template type. The controller path checks the platform licence and
 * then makes one integration controller under the given parent. The door path makes a number of
 * doors and treats the given parent as their controller. Both paths apply the params, set platform
 * and mod, make the name unique, fill in time-zone and daylight-saving defaults, and return the
 * new devs in a DevCreationTemplateDataResult.
 */
package z9.platform.fath.tanlock

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.joda.time.DateTimeZone
import z9.db.DbFacade
import z9.db.UniqueNameHelper
import z9.db.importexport.demodata.DevCreationTemplateData
import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.db.importexport.demodata.DevCreationTemplateDataResult
import z9.db.importexport.demodata.DevNamer
import z9.db.importexport.demodata.DoorNamer
import z9.drivers.fath.tanlock.om.TanLockDoorDevModConfig
import z9.drivers.spcore.SpCoreDriverHelper
import z9.license.LicenseFacade
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.datalayout.DataLayout
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevSubType
import z9.om.dev.DevType
import z9.om.dev.DevUse
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.presentation.StringFormatter

private val logger: Logger = LogManager.getLogger(DevCreationTemplateData_FATH_TANLOCK::class.java)

@NoObfuscate(reason = NoObfuscateReason.EXTERNAL)
class DevCreationTemplateData_FATH_TANLOCK(nodeId: Long?, language: String?, devCreationTemplateParams: DevCreationTemplateParams, private val dataLayouts: List<DataLayout>) : DevCreationTemplateData(nodeId, language, devCreationTemplateParams) {

    // Any template type other than the two TanLock types throws IllegalArgumentException instead
    // of returning an empty result.
    override fun generateData(session: Session, node: Node, parentDev: Dev, account: Account?): DevCreationTemplateDataResult {
        return when(devCreationTemplateParams.type) {
            DevCreationTemplateType.IO_CONTROLLER_FATH_TANLOCK_API_PLACEHOLDER -> generateData_Controller(session, node, parentDev, account)
            DevCreationTemplateType.DOOR_FATH_TANLOCK -> generateData_Lock(session, node, parentDev, account)
            else -> throw IllegalArgumentException("Unknown/unsupported DevCreationTemplateType: ${devCreationTemplateParams.type}")
        }
    }

    private fun generateData_Lock(session: Session, node: Node, parentDev: Dev, account: Account?): DevCreationTemplateDataResult {
        val str = StringFormatter.INSTANCE(language)

        val createdDevs = ArrayList<Dev>()

        if (devCreationTemplateParams.type == DevCreationTemplateType.DOOR_FATH_TANLOCK) {
            // A null quantity means one door; zero or a negative quantity makes the range below
            // empty, so the result holds no devs.
            val quantity = devCreationTemplateParams.quantity ?: 1
            val pController = parentDev
            for (i in 0..<quantity) {
                val lock = Door()
                lock.devConfig.devCreationTemplateType = DevCreationTemplateType.DOOR_FATH_TANLOCK
                lock.address = ""
                // Supplied names are used by position and generated names fill the rest, e.g. with
                // two doorNames and quantity 3, doors 0 and 1 take those names and door 2 gets a
                // generated one.
                if (devCreationTemplateParams.doorNames?.size ?: 0 > i) {
                    lock.name = devCreationTemplateParams.doorNames!![i]
                } else {
                    lock.name = DoorNamer.buildDoorName(pController.name + " ", str.devTypeToStr(DevType.DOOR))
                }
                // This runs after the name is set, so a name the params supply can replace it.
                devCreationTemplateParams.applyTo(lock, session)
                lock.enabled = true
                // The default mod is set only if applyTo left devMod null, so a mod given in the
                // params is kept.
                if (lock.devMod == null)
                    lock.devMod = DevMod.DOOR_FATH_TANLOCK
                lock.devPlatform = DevPlatform.FATH_TANLOCK
                val doorConfig = lock.doorConfig
                doorConfig.devActionsDisabled = false
                doorConfig.ignoreParentEmergencyStaticStateLocked = true		// If parent controller is in panic/emergency lockdown, ignore our state
                doorConfig.ignoreParentEmergencyStaticStateUnlocked = true		// If parent controller is in panic/emergency lockdown, ignore our state
                // setDefaults changes the new config in place and returns that same object.
                lock.devModConfig = setDefaults(TanLockDoorDevModConfig(lock))
                // The link is set in both directions: the lock points to its controller and is
                // added to the controller's children.
                lock.physicalParent = pController
                pController.getPhysicalChildren().add(lock)
                lock.node = node
                lock.account = account

                // Uniqueness is checked only after the final name, node and account are set on the
                // lock.
                UniqueNameHelper.ensureNameUnique_Dev(lock, session)
                // A door first takes its controller's time zone as is. Only if the controller has
                // none does it fall back to its own zone, with the JVM default zone id as the
                // fallback name, mapped to the controller-preferred id.
                if (lock.timeZone == null) {
                    var usePtz = DbFacade.getTimeZone(pController, null)
                    if (usePtz == null) {
                        val defaultPtzName = DateTimeZone.getDefault().id
                        usePtz = SpCoreDriverHelper.mapTimeZoneIdToControllerPreferred(DbFacade.getTimeZone(lock, defaultPtzName))
                    }
                    lock.timeZone = usePtz
                }
                // This is set only when unset, so a value applied from the params stays.
                if (lock.ignoreDaylightSavings == null) {
                    lock.ignoreDaylightSavings = false
                }

                createdDevs.add(lock)
            }
        } else {
            throw IllegalArgumentException("Unknown/unsupported DevCreationTemplateType: ${devCreationTemplateParams.type}")
        }

        return DevCreationTemplateDataResult(createdDevs)
    }

    private fun generateData_Controller(session: Session, node: Node, parentDev: Dev, account: Account?): DevCreationTemplateDataResult {
        // The licence check comes before anything is built, so nothing is created for an account
        // that fails it.
        LicenseFacade.verifyDevPlatform(DevPlatform.FATH_TANLOCK, account)
        StringFormatter.INSTANCE(language)
        val createdDevs = ArrayList<Dev>()
        val namer = DevNamer(session)
        val c = Controller()
        c.devConfig.devCreationTemplateType = devCreationTemplateParams.type
        devCreationTemplateParams.applyTo(c, session)
        c.enabled = true
        // DevNamer names the controller only when applyTo left the name null.
        if (c.name == null) {
            namer.setSimpleName(c)
        }
        c.devMod = DevMod.IO_CONTROLLER_FATH_TANLOCK_API_PLACEHOLDER
        c.devPlatform = DevPlatform.FATH_TANLOCK
        // The subtype copied from the mod here is overwritten a few lines down, so the controller
        // ends up as IO_CONTROLLER_INTEGRATION.
        c.devSubType = c.devMod.devSubType
        c.controllerConfig.devCreationTemplateType = devCreationTemplateParams.type
        c.devUse = DevUse.IO_CONTROLLER_SECONDARY
        c.devSubType = DevSubType.IO_CONTROLLER_INTEGRATION
        c.physicalParent = parentDev
        c.node = node

        c.controllerConfig.language = language
        // The controller is marked as not opening the connection itself.
        c.controllerConfig.devInitiatesConnection = false

        c.account = account

        UniqueNameHelper.ensureNameUnique_Dev(c, session)
        // Unlike a door, the controller does not look at its parent's zone: it uses its own zone,
        // or the JVM default id, mapped to the controller-preferred id.
        if (c.timeZone == null) {
            val defaultPtzName = DateTimeZone.getDefault().id
            c.timeZone = SpCoreDriverHelper.mapTimeZoneIdToControllerPreferred(DbFacade.getTimeZone(c, defaultPtzName))
        }
        if (c.ignoreDaylightSavings == null) {
            c.ignoreDaylightSavings = false
        }

        createdDevs.add(c)

        return DevCreationTemplateDataResult(createdDevs)
    }

    // Both TanLock creation types register this factory class. createTemplateData passes its
    // arguments straight through to a new instance.
    class Factory : DevCreationTemplateDataFactory {
        override fun createDevCreationTemplateParams(type: DevCreationTemplateType): DevCreationTemplateParams {
            return DevCreationTemplateParams(type)
        }

        override fun createTemplateData(
            nodeId: Long,
            language: String,
            devCreationTemplateParams: DevCreationTemplateParams,
            dataLayouts: List<DataLayout>
        ): DevCreationTemplateData {
            return DevCreationTemplateData_FATH_TANLOCK(nodeId, language, devCreationTemplateParams, dataLayouts)
        }
    }

    companion object {
        /**
         * These are the flag values every newly created TanLock door config starts with. The same
         * object is returned so the call can be used inline in an assignment.
         */
        fun setDefaults(c: TanLockDoorDevModConfig) : TanLockDoorDevModConfig {
            c.setSimpleUid(true)
            c.setLegicFsUid(false)
            c.setInsideSecureUid(false)
            c.setLoopAppCard(true)
            c.setLoopAppIsProduction(true)
            return c
        }
    }
}
