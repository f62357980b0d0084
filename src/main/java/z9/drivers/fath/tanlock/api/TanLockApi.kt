package z9.drivers.fath.tanlock.api

import org.apache.logging.log4j.Logger

import z9.util.UnobfuscatedLoggerFactory

/**
 * Top-level and private, so only code in this file can use it.
 */
private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(TanLockApi::class.java, "z9.drivers.fath.tanlock.api", "TanLockApi")
