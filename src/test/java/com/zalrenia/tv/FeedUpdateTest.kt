/*
 * Exercises the background feed check. A launch must leave one periodic unique work entry.
 * FeedUpdateWorker runs directly through TestListenableWorkerBuilder against the served feed
 * folder, records the feed, and posts a notification for new content only when the permission is
 * granted. Posted notifications are read from Robolectric's shadow NotificationManager.
 */
package com.zalrenia.tv

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.zalrenia.tv.notifications.FeedUpdateScheduler
import com.zalrenia.tv.notifications.FeedUpdateWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class FeedUpdateTest : AppTest() {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun check(): Result = runBlocking { TestListenableWorkerBuilder<FeedUpdateWorker>(app).build().doWork() }

    /**
     * Prepends an entry to the movies array by text replacement, so movies.json must contain the
     * exact text "movies": [ for anything to change. The server reads files on each request, so
     * the next check sees the entry.
     */
    private fun addMovie(title: String) {
        val movies = File(feedDir, "movies.json")
        movies.writeText(movies.readText().replace("\"movies\": [", "\"movies\": [{\"id\": \"$title\", \"title\": \"$title\", \"url\": \"x.mp4\"},"))
    }

    @Test fun everyStartKeepsTheOnePeriodicCheck() {
        val scenario = launch()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(FeedUpdateScheduler.WORK_NAME)
        val first = work.get().single()
        assertNotNull(first.periodicityInfo)
        scenario.recreate()
        assertEquals(first.id, work.get().single().id)
    }

    @Test fun checkRecordsTheFeedThenNotifiesOfNewContentWhenAllowed() {
        assertEquals(Result.success(), check())
        addMovie("Estreno")
        // This check cannot notify, yet it records Estreno, which is why the check after the grant
        // finds nothing new.
        assertEquals(Result.success(), check())
        assertEquals(0, notifications.allNotifications.size) // not allowed yet
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(Result.success(), check())
        assertEquals(0, notifications.allNotifications.size) // nothing new
        addMovie("Otro estreno")
        assertEquals(Result.success(), check())
        assertEquals("Zalrenia TV", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun checkWithTheServerDownRetries() {
        // stop(0) closes at once, so the worker's fetch fails and it answers retry rather than
        // failure.
        server.stop(0)
        assertEquals(Result.retry(), check())
    }
}
