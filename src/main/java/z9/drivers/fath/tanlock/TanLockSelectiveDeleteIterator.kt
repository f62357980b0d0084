/*
 * Steps through selectiveDeleteClasses one class at a time, paging within each class. Iteration
 * ends once classIndex passes the last element.
 */
package z9.drivers.fath.tanlock

import z9.drivers.apisync.ApiSyncSelectiveDeleteIterator

class TanLockSelectiveDeleteIterator : ApiSyncSelectiveDeleteIterator {
    var classIndex: Int = 0
    var page: Int = 0

    override fun hasMore() = classIndex < selectiveDeleteClasses.size

    /**
     * A null nextPage finishes the current class, for example classIndex 1 at page 3 becomes
     * classIndex 2 at page 0.
     */
    fun update(nextPage: Int?) {
        if (nextPage == null) {
            classIndex++
            page = 0
        }
        else {
            this.page = nextPage
        }
    }

    override fun toString(): String {
        val clazz = if (classIndex < selectiveDeleteClasses.size) selectiveDeleteClasses.elementAt(classIndex) else null
        return "TanLockSelectiveDeleteIterator(classIndex=$classIndex (${clazz?.simpleName}), page=$page)"
    }
}
