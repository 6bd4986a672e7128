/*
 * Holds the process-wide singletons that App initialises, plus an A/B group that later reads
 * return unchanged.
 */
package com.ixtatro

import com.ixtatro.data.*
import kotlin.random.Random

val eventBus = EventBus()
val adjustAgent = AdjustAgent()
val firebaseAgent = FirebaseAgent()
val googleConversion = GoogleConversion()
val saver = Saver()

// The A/B group, 0 or 1, picked once.
val abGroupId: Int
    get() = saver.getInt("AB_GROUP_ID") ?: Random.nextInt(2).also { saver.setInt("AB_GROUP_ID", it) }
