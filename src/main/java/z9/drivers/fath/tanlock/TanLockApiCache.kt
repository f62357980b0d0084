/*
 * Keeps in-memory copies of the users and media read from a TanLockApi, one SingleTypeCache per
 * type, and forwards each get, create, update and delete to the matching cache. Until load runs,
 * lookups return null and the lists are empty. Only load touches the API, so the other calls
 * change local state alone.
 */
package z9.drivers.fath.tanlock

import org.apache.logging.log4j.Logger
import z9.drivers.fath.tanlock.api.TanLockApi
import z9.drivers.fath.tanlock.api.om.Medium
import z9.drivers.fath.tanlock.api.om.User
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(TanLockApiCache::class.java, "z9.drivers.fath.tanlock", "TanLockApiCache")

/**
 * Gives the integer key both caches use. A null id fails the non-null assertion. Any object that
 * is neither User nor Medium raises IllegalArgumentException naming its class.
 */
fun getId(o: Any): Int {
    if (o is User) {
        return o.id!!
    }
    if (o is Medium) {
        return o.id!!
    }

    throw IllegalArgumentException(o::class.java.toString())
}

class TanLockApiCache {
    private val singleTypeCache_User = SingleTypeCache<User>()
    private val singleTypeCache_Medium = SingleTypeCache<Medium>()

    /**
     * Each load clears and refills both caches, so users or media missing from the API response
     * disappear locally.
     */
    fun load(api: TanLockApi) {
        singleTypeCache_User.load(api.getUsers())
        singleTypeCache_Medium.load(api.getMediums())
    }

    val allUser: List<User>
        get() = singleTypeCache_User.getAll()

    fun getUser(id: Int): User? {
        return singleTypeCache_User[id]
    }

    fun createUser(o: User) {
        singleTypeCache_User.create(o)
    }

    fun updateUser(o: User): Boolean {
        return singleTypeCache_User.update(o)
    }

    fun deleteUser(id: Int) {
        singleTypeCache_User.delete(id)
    }

    val allMedium: List<Medium>
        get() = singleTypeCache_Medium.getAll()

    fun getMedium(id: Int): Medium? {
        return singleTypeCache_Medium[id]
    }

    fun createMedium(o: Medium) {
        singleTypeCache_Medium.create(o)
    }

    fun updateMedium(o: Medium): Boolean {
        return singleTypeCache_Medium.update(o)
    }

    fun deleteMedium(id: Int) {
        singleTypeCache_Medium.delete(id)
    }
}
