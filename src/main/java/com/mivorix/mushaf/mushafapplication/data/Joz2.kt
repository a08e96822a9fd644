package com.mivorix.mushaf.mushafapplication.data

/**
 * The starting page of each of the 30 juz of the 604-page mushaf, in order: index i is juz i + 1.
 */
object Joz2 {
    val joz2List = listOf(1, 22, 42, 62, 82, 102, 121, 142, 162, 182, 201, 222, 242, 262, 282,
            302, 322, 342, 362, 382, 402, 422, 442, 462, 482, 502, 522, 542, 562, 582)
}
