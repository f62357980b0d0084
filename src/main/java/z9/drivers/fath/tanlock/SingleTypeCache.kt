/*
 * Stores one kind of object twice, in an insertion-ordered list and in a map keyed by getId, and
 * each mutating method updates both so listing and lookup agree. Elements must be User or Medium
 * with a non-null id, or getId throws.
 */
package z9.drivers.fath.tanlock

internal class SingleTypeCache<T> {
    private var list: MutableList<T> = mutableListOf()
    private var map: HashMap<Int, T> = HashMap()

    /**
     * Returns the live backing list, so later create, update or delete calls show through it.
     */
    fun getAll(): List<T> {
        return list
    }

    fun load(all: List<T>) {
        list.clear()
        list.addAll(all)

        map.clear()
        all.forEach { map[getId(it as Any)] = it }
    }

    operator fun get(id: Int): T? {
        return map[id]
    }

    fun create(o: T) {
        list.add(o)
        map[getId(o as Any)] = o
    }

    /**
     * Replaces the first match in place, keeping its list position; with no match the map is
     * untouched and false is returned.
     */
    fun update(o: T): Boolean {
        var ok = false
        val id = getId(o as Any)
        for (i in 0 until list.size) {
            val oi = list[i]
            if (getId(oi as Any) == id) {
                list[i] = o
                ok = true
                break
            }
        }
        if (ok) {
            map[id] = o
        }
        return ok
    }

    fun delete(id: Int) {
        map.remove(id)

        var idxOpt: Int? = null
        for (i in 0 until list.size) {
            val oi = list[i]
            if (getId(oi as Any) == id) {
                idxOpt = i
                break
            }
        }
        idxOpt?.let {
            list.removeAt(it)
        }
    }
}
