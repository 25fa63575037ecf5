package com.dalvatec.wirebot

import android.content.Context
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = TestServer()
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun stop() = server.close()

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun startShowsFreeAndFlushesReportsQueuedByAnEarlierRun() {
        server.answers["/api/errors"] = """{"ok":true}"""
        app.getSharedPreferences("wirebot_errors", Context.MODE_PRIVATE).edit()
            .putString("queue", """[{"_id":"1","kind":"crash","message":"earlier run"}]""").commit()
        val activity = start()
        assertEquals("Free", activity.text(R.id.premiumStatusText))
        settle { server.bodies("/api/errors").isNotEmpty() }
        assertTrue(server.bodies("/api/errors")[0].contains("earlier run"))
    }
}
