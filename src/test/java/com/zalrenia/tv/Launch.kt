package com.zalrenia.tv

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (not part of the test run): MainActivity under Robolectric, the stand-in server serving
 * the sample feed, and what the screen shows printed. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val server = startFeedServer()
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
        println(rule.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
        server.stop(0)
    }
}
