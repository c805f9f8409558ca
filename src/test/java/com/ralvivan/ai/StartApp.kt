/*
 * A single test that brings the app up and dumps the resulting screen for reading; it asserts
 * nothing.
 */
package com.ralvivan.ai

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The host part of the README's start command, since Robolectric runs only under JUnit: starts
 * MainActivity as a fresh install on an online device, lets the splash finish and prints what the
 * screen then shows, as its Compose semantics tree. Surefire's own run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppTest() {

    @Test
    fun start() {
        launch(consent = false)
        // Moves the test clock on by 2.5 seconds so the splash's delays pass without real waiting.
        compose.mainClock.advanceTimeBy(2_500)
        compose.waitForIdle()
        println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
    }
}
