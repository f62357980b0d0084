/*
 * Gives the FATH_TANLOCK platform one shared DevPlatformInfo, built once in the companion object.
 * It links the platform to its software-update validator factory and maps both the door type and
 * the controller creation type to the same template-data factory class. getInstance returns that
 * same object on every call.
 */
package z9.platform.fath.tanlock

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform
import z9.platform.DevPlatformInfo
import z9.platform.DevPlatformInfoBuilder
import z9.platform.DevPlatformInfoHolder

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class TanLockDevPlatformInfoHolder : DevPlatformInfoHolder {
    override fun getInstance(): DevPlatformInfo {
        return Companion.devPlatformInfo
    }

    companion object {
        private val devPlatformInfo: DevPlatformInfo =
            DevPlatformInfoBuilder(DevPlatform.FATH_TANLOCK)
                .softwareUpdateFileValidatorFactory(TanLockSoftwareUpdateFileValidatorFactory())
                .add(DevCreationTemplateType.DOOR_FATH_TANLOCK, DevCreationTemplateData_FATH_TANLOCK.Factory::class.java)
                .add(DevCreationTemplateType.IO_CONTROLLER_FATH_TANLOCK_API_PLACEHOLDER, DevCreationTemplateData_FATH_TANLOCK.Factory::class.java)
                .build()
    }
}
