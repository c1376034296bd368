package com.zalrenia.tv

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import org.junit.Test

/**
 * The start (not part of the test run): MainActivity under Robolectric, the stand-in server serving
 * the sample feed, and what the screen shows printed. Run: mvn -q test -Dtest=Launch
 */
class Launch : AppTest() {
    @Test fun start() {
        launch()
        rule.waitForIdle()
        // Prints the whole tree, unlike the depth-9 dump when runUntil times out.
        println(rule.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
    }
}
