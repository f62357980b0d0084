/*
 * Supplies software-update helpers for TanLock dev mods. Each method first passes the mod through
 * devModToUse. DOOR_FATH_TANLOCK then gets an AlwaysValidSoftwareUpdateFileValidator or a
 * TanLockSoftwareUpdateFilenameParser, and any other mod gets null.
 */
package z9.platform.fath.tanlock

import z9.obfuscation.Obfuscate
import z9.om.dev.DevMod
import z9.platform.AlwaysValidSoftwareUpdateFileValidator
import z9.platform.SoftwareUpdateFileValidator
import z9.platform.SoftwareUpdateFileValidatorFactory
import z9.platform.SoftwareUpdateFilenameParser

@Obfuscate
class TanLockSoftwareUpdateFileValidatorFactory : SoftwareUpdateFileValidatorFactory {
    override fun createSoftwareUpdateFileValidator(devMod: DevMod, arch: String?): SoftwareUpdateFileValidator? {
        return when(devModToUse(devMod)) {
            DevMod.DOOR_FATH_TANLOCK -> AlwaysValidSoftwareUpdateFileValidator(devMod)
            else -> null
        }
    }

    override fun createSoftwareUpdateFilenameParser(devMod: DevMod): SoftwareUpdateFilenameParser? {
        return when(devModToUse(devMod)) {
            DevMod.DOOR_FATH_TANLOCK -> TanLockSoftwareUpdateFilenameParser()
            else -> null
        }
    }

    companion object {
        /**
         * Both factory methods go through this mapping, so changing it changes which mods get
         * helpers. For now it returns its input unchanged.
         */
        fun devModToUse(devMod: DevMod): DevMod {
            return devMod
        }
    }
}
