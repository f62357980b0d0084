/*
 * Tests the driver's small helpers without a lock or database: the SingleTypeCache used for lock
 * users, the paging order of TanLockSelectiveDeleteIterator, and the null result of code and name
 * lookups.
 */
package z9.drivers.fath.tanlock

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.fath.tanlock.api.om.AuthResult
import z9.drivers.fath.tanlock.api.om.LogName
import z9.drivers.fath.tanlock.api.om.Medium
import z9.drivers.fath.tanlock.api.om.User

class TanLockRulesTest {
    @Test
    fun cacheKeepsListAndMapInStep() {
        val cache = SingleTypeCache<User>()
        cache.load(listOf(User(1, "a", true), User(2, "b", true)))
        // update replaces a cached entry and returns true; for an unknown id it returns false and
        // adds nothing.
        assertTrue(cache.update(User(2, "b2", false)))
        assertFalse(cache.update(User(3, "c", true)))
        cache.create(User(1, "a2", true))
        assertEquals(User(1, "a2", true), cache[1])
        cache.delete(1)
        assertEquals(listOf(User(2, "b2", false), User(1, "a2", true)), cache.getAll())
        assertNull(cache[1])
        // getId accepts a Medium but throws for an object of a type it does not handle.
        assertThrows(IllegalArgumentException::class.java) { getId("not a user") }
        assertEquals(7, getId(Medium(7, "ff", 1, 2)))
    }

    @Test
    fun selectiveDeleteGoesThroughUserPagesThenMediumPages() {
        val it = TanLockSelectiveDeleteIterator()
        // A page number keeps the current class at that page. Null moves to page 0 of the next
        // class, users first and media second; after the second class, hasMore is false.
        it.update(1)
        assertEquals(listOf(0, 1), listOf(it.classIndex, it.page))
        it.update(null)
        assertEquals(listOf(1, 0, true), listOf(it.classIndex, it.page, it.hasMore()))
        it.update(null)
        assertFalse(it.hasMore())
        assertTrue(it.toString().contains("classIndex=2 (null)"))
    }

    @Test
    fun unknownCodesAndNamesGiveNull() {
        assertEquals(AuthResult.USER_DISABLED, AuthResult.forInt(21))
        assertNull(AuthResult.forInt(3))
        assertEquals(LogName.LAL_HANDLE, LogName.forString("LAL_HANDLE"))
        // Name lookup is case-sensitive.
        assertNull(LogName.forString("lal_handle"))
    }
}
