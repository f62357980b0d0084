/*
 * Reads a three-part version number from a .bin update file name and stores it on the given
 * SoftwareUpdate, throwing ParseException when the extension or the version is missing.
 */
package z9.platform.fath.tanlock

import java.text.ParseException
import java.util.regex.Matcher
import java.util.regex.Pattern

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

import z9.om.softwareupdate.SoftwareUpdate
import z9.platform.SoftwareUpdateFilenameParser

/**
 * A [SoftwareUpdateFilenameParser] that parses certain TAN-Locks OTA file names.
 *
 */
class TanLockSoftwareUpdateFilenameParser: SoftwareUpdateFilenameParser {
    companion object {
        private val logger: Logger = LogManager.getLogger(TanLockSoftwareUpdateFilenameParser::class.java)

        /**
         * Because find() takes the leftmost match, "a1.2.3.4.bin" yields group 1 "1.2.3", and any
         * text may sit between the version and the extension.
         */
        private val VERSION_NUMBER_PATTERN = Pattern.compile("(\\d+\\.\\d+\\.\\d+).*\\.bin\$")
    }

    @Throws(ParseException::class)
    override fun parse(filename: String, result: SoftwareUpdate) {
        // This is checked first so that a wrong extension gets its own message, even though the
        // pattern also requires ".bin".
        if (!filename.endsWith(".bin")) {
            throw ParseException("Invalid filename extension (must end with .bin): $filename", -1)
        }

        val versionNumberMatcher: Matcher = VERSION_NUMBER_PATTERN.matcher(filename)
        if (!versionNumberMatcher.find()) throw ParseException("Could not parse a valid 3-component version number from filename: $filename", 0)

        val version: String = versionNumberMatcher.group(1)
        if (logger.isTraceEnabled) logger.trace("Extracted version: $version")

        // This is reached only after both checks pass, so on failure result is left unchanged.
        result.versionNumber = version
    }
}
