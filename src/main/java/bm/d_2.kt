package bm

import am.f2_2
import am.t0_2

/**
 * Adds no members of its own and only combines f2_2 with t0_2.
 */
abstract class d_2 : f2_2(), t0_2
