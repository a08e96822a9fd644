package com.mivorix.mushaf.mushafapplication.data

/**
 * Turns entries such as "5" or "10-12" into a flat list of page numbers.
 */
class Pages(val pages: Array<String>) {
    /**
     * The list is a member, emptied at the start of each call to getPageNumbers; for ["3", "5-7"]
     * every call gives [3, 5, 6, 7].
     */
    private val arrayList = ArrayList<Int>()

    @Throws(NumberFormatException::class)
    fun getPageNumbers(): ArrayList<Int> {
        val entryCount = pages.size
        arrayList.clear()
        try {
            for (x in 0 until entryCount) {
                try {
                    // A plain number is added as one page; anything parseInt rejects goes to the
                    // range path.
                    arrayList.add(Integer.parseInt(pages[x]))
                } catch (e: NumberFormatException) {
                    // Not a single page: treat it as a "from-to" range
                    val array = pages[x].split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // Inner NumberFormatExceptions are caught, so the outer catch and rethrow
                    // never fire from this loop.
                    getPageArray(array)
                }
            }
        } catch (e: NumberFormatException) {
            throw e
        }

        return arrayList
    }

    private fun getPageArray(pages: Array<String>) {
        try {
            // Both ends are inclusive: "5-7" adds 5, 6 and 7. A reversed range such as "7-5" adds
            // nothing.
            for (y in Integer.parseInt(pages[0])..Integer.parseInt(pages[1])) {
                arrayList.add(y)
            }
        } catch (e: Exception) {
            return
        }

    }
}
