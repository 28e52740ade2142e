package com.galmetec.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @Test
    fun opensSignedOut() {
        val screen = Screen()
        println("SCREEN: " + screen.texts())
        assertTrue(screen.has("Войти"))
    }
}
