package z9.platform.fath.tanlock

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * File-level logger named after DevCreationTemplateData_FATH_TANLOCK.
 */
private val logger: Logger = LogManager.getLogger(DevCreationTemplateData_FATH_TANLOCK::class.java)
