package com.dalvatec.wirebot

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import android.widget.ImageView
import com.caverock.androidsvg.PreserveAspectRatio
import com.caverock.androidsvg.SVG
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * Renders coin icon SVGs (the coin's `icon` field, plus an optional network badge) into
 * ImageViews, on demand and off the main thread.
 *
 * Loading is best-effort and async: [into] returns at once (text initial immediately), the image
 * swaps in once the icon resolves. An LruCache (memory), a PNG disk cache and a small fixed
 * thread pool back the loading.
 */
object CoinIcons {

    /**
     * No sizeOf override, so the limit is 40 bitmaps by count, whatever their pixel size.
     */
    private val cache = LruCache<String, Bitmap>(40)
    /**
     * At most three fetch-and-render jobs run at once; further requests queue.
     */
    private val executor = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())
    private const val TAG = "WireBotIcons"
    private const val MAX_SVG_BYTES = 256 * 1024

    /**
     * Load [coin]'s icon into [view] at the view's own width (falling back to 28dp).
     * Shows a text initial badge immediately and replaces it with the rendered SVG once fetched.
     * Safe to call when the coin has no icon URL (the initial badge simply remains).
     */
    fun into(view: ImageView, coin: LicenseManager.Coin, context: Context) {
        // Zero, MATCH_PARENT or WRAP_CONTENT widths, or no layout params, fall back to 28dp, e.g.
        // 84px at density 3.
        val px = view.layoutParams?.takeIf { it.width > 0 }?.width
            ?: dp(context, 28)
        // The size is part of the key, so one coin shown at two sizes is fetched, rendered and
        // cached twice.
        val key = key(coin, px)
        // The tag marks the latest request for this view; a reused view drops results meant for an
        // earlier coin.
        view.tag = key

        cache.get(key)?.let { view.setImageBitmap(it); return }

        view.setImageBitmap(placeholder(coin.ticker, px))
        if (coin.icon.isEmpty()) return

        executor.execute {
            val bmp = try {
                load(context, coin, px, key)
            } catch (e: Exception) {
                Log.w(TAG, "icon ${coin.id} failed: $e")
                null
            } ?: return@execute
            cache.put(key, bmp)
            // ImageView must be touched on the main thread, hence the post.
            main.post { if (view.tag == key) view.setImageBitmap(bmp) }
        }
    }

    /** Disk-cache lookup → fetch symbol (+network badge) SVGs → render → composite → cache. */
    private fun load(ctx: Context, coin: LicenseManager.Coin, px: Int, key: String): Bitmap? {
        val file = File(cacheDir(ctx), "$key.png")
        if (file.exists()) BitmapFactory.decodeFile(file.path)?.let { return it }
        // A cached file that no longer decodes is dropped and refetched.
        if (file.exists()) file.delete()

        // A failed symbol aborts the load. A badge that fails to render is simply left off, but a
        // badge fetch error throws and aborts the whole load.
        val symbol = render(fetch(coin.icon), px) ?: return null
        val network = if (coin.networkIcon.isEmpty()) null
            else render(fetch(coin.networkIcon), badgePx(px))

        val out = if (network != null) compose(symbol, network) else symbol
        // Best-effort disk cache — an I/O failure here is logged and the rendered icon is still returned.
        runCatching {
            // PNG is lossless, so the quality argument of 100 has no effect.
            FileOutputStream(file).use { out.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onFailure { Log.w(TAG, "icon cache write failed: $it") }
        return out
    }

    /** Rasterize an SVG string into a square bitmap of [px]. Handles viewBox sizing. */
    private fun render(svg: String, px: Int): Bitmap? = try {
        val s = SVG.getFromString(svg)
        // Without a viewBox the drawing keeps its intrinsic size; synthesize one from the
        // intrinsic size (32 when absent) so the image scales to fill the target square.
        if (s.documentViewBox == null) {
            val w = if (s.documentWidth > 0) s.documentWidth else 32f
            val h = if (s.documentHeight > 0) s.documentHeight else 32f
            s.setDocumentViewBox(0f, 0f, w, h)
        }
        s.setDocumentWidth(px.toFloat())
        s.setDocumentHeight(px.toFloat())
        // Letterbox/center inside the square so slightly non-square icons aren't stretched.
        s.setDocumentPreserveAspectRatio(PreserveAspectRatio.LETTERBOX)
        Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888).also { s.renderToCanvas(Canvas(it)) }
    } catch (e: Exception) {
        Log.w(TAG, "svg render failed: $e"); null
    }

    /** Draw [base] then overlay a white-backed [badge] at bottom-right. */
    private fun compose(base: Bitmap, badge: Bitmap): Bitmap {
        // Drawing goes onto a mutable copy; base itself is left unchanged.
        val out = base.copy(Bitmap.Config.ARGB_8888, true)
        val c = Canvas(out)
        val bx = out.width - badge.width.toFloat()
        // render always produces square bitmaps, so the badge width also serves as its height.
        val by = out.height - badge.width.toFloat()
        // A 9% white ring around the badge, e.g. a 36px badge gives radius 18 + 3.24 = 21.24.
        val radius = badge.width / 2f + (badge.width * 0.09f)
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        c.drawCircle(bx + badge.width / 2f, by + badge.width / 2f, radius, bg)
        c.drawBitmap(badge, bx, by, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        return out
    }

    /** Text-initial disc shown while loading or when an icon fails / is absent. */
    private fun placeholder(ticker: String, px: Int): Bitmap {
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cx = px / 2f
        val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD7DEE8.toInt() }
        c.drawCircle(cx, cx, cx, disc)
        // Shows at most four characters; an empty ticker shows "?".
        val label = ticker.take(4).ifEmpty { "?" }
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF5B6B7F.toInt()
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
            // Longer labels get a smaller font, e.g. "BTC" on 84px gives 26.88px text.
            textSize = px * when (label.length) {
                1, 2 -> 0.42f
                3 -> 0.32f
                else -> 0.25f
            }
        }
        // Vertically center via the font metrics.
        val ty = cx - (text.descent() + text.ascent()) / 2f
        c.drawText(label, cx, ty, text)
        return bmp
    }

    private fun fetch(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.requestMethod = "GET"
        try {
            // Reading responseCode sends the request; any non-2xx status throws, and into logs it
            // as a failed load.
            if (conn.responseCode !in 200..299) throw IllegalStateException("HTTP ${conn.responseCode}")
            // Cap the body so an entry pointing at a huge file can't exhaust memory.
            return conn.inputStream.readBytes(MAX_SVG_BYTES).toString(Charsets.UTF_8)
        } finally { conn.disconnect() }
    }

    /** Read at most [limit] bytes from a stream, throwing if it exceeds it (DoS guard). */
    private fun InputStream.readBytes(limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            val n = read(buf)
            if (n < 0) break
            // Checked before writing, so a body of exactly the limit (262,144 bytes) passes and
            // one byte more throws.
            if (out.size() + n > limit) throw IllegalStateException("icon larger than $limit bytes")
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    private fun cacheDir(ctx: Context): File =
        File(ctx.cacheDir, "coin-icons").apply { mkdirs() }

    /**
     * Hashing gives a fixed 40-character hex name that is valid as a file name whatever the URLs
     * contain.
     */
    private fun key(coin: LicenseManager.Coin, px: Int): String =
        sha1(coin.icon + "|" + coin.networkIcon + "|" + px)

    private fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * The badge is 44% of the icon, at least 8px: 84 gives 36, and 10 gives 4, raised to 8.
     */
    private fun badgePx(px: Int): Int = (px * 0.44f).toInt().coerceAtLeast(8)
    private fun dp(ctx: Context, v: Int): Int =
        (v * ctx.resources.displayMetrics.density).toInt()
}
