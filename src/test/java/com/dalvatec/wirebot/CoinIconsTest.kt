/*
 * Checks CoinIcons.into against a local TestServer. The view must get a placeholder bitmap at
 * once; a fetched SVG replaces it, while an empty icon URL or a failed fetch leaves it in place.
 * Native graphics mode and warmUpNativeGraphics in init allow real pixels to be drawn and read
 * back.
 */
package com.dalvatec.wirebot

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoinIconsTest {
    private val server = TestServer()
    private val app get() = RuntimeEnvironment.getApplication()

    init { warmUpNativeGraphics() }

    @After fun stop() = server.close()

    /**
     * Only the icon URL varies between cases; the other fields are fixed.
     */
    private fun coin(icon: String) = LicenseManager.Coin("btc", "BTC", "BTC", "Bitcoin", "Bitcoin", icon, "")
    private fun ImageView.bitmap(): Bitmap = (drawable as BitmapDrawable).bitmap

    /** Shows [icon] in a new view, waits until the server has been asked for it, and gives the view and its placeholder. */
    private fun load(icon: String): Pair<ImageView, Bitmap> {
        val view = ImageView(app)
        CoinIcons.into(view, coin(icon), app)
        val placeholder = view.bitmap()
        // Settles until the server has seen a request path that the URL ends with. An empty icon
        // skips this, because nothing is fetched.
        if (icon.isNotEmpty()) settle { server.received.any { icon.endsWith(it.first) } }
        return view to placeholder
    }

    @Test fun aCoinWithoutAnIconKeepsItsPlaceholderAndFetchesNothing() {
        val (view, placeholder) = load("")
        // The sleep gives any wrongly started fetch time to happen before the server's empty
        // request list is checked.
        Thread.sleep(300)
        settle { true }
        assertEquals(28, placeholder.width)
        assertSame(placeholder, view.bitmap())
        assertTrue(server.received.isEmpty())
    }

    @Test fun anSvgIconReplacesThePlaceholderAndAFailedFetchKeepsIt() {
        server.answers["/btc.svg"] = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 32 32"><circle cx="16" cy="16" r="16" fill="#F7931A"/></svg>"""
        val (view, placeholder) = load(server.base + "/btc.svg")
        settle { view.bitmap() !== placeholder }
        // Pixel (14, 14) lies inside the circle centred at (16, 16) with radius 16, so it must
        // carry the fill #F7931A at full alpha.
        assertEquals(0xFFF7931A.toInt(), view.bitmap().getPixel(14, 14))

        val (failed, kept) = load(server.base + "/missing.svg")
        Thread.sleep(300)
        settle { true }
        assertSame(kept, failed.bitmap())
    }
}
