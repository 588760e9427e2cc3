package info.milaren.moteros

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Launcher. A full-screen, programmatically-drawn splash that animates the apex glyph
 * tracing its route and resolving into the S3NDA wordmark, then hands off to
 * [MainActivity]. Tap to skip; also auto-advances as a safety timeout.
 */
class SplashActivity : AppCompatActivity() {

    /**
     * Tap, animation end and timeout all call goToMap. Only the first call launches MainActivity.
     */
    private val launched = AtomicBoolean(false)
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val splash = SplashView(this)
        splash.setOnClickListener { goToMap() }
        setContentView(splash)

        // The animation runs 1300 ms, so the 1700 ms timeout below leaves 400 ms of slack.
        splash.start(onEnd = { goToMap() })

        // Safety net in case the animator never ends.
        handler.postDelayed({ goToMap() }, 1700)
    }

    private fun goToMap() {
        if (!launched.compareAndSet(false, true)) return
        startActivity(Intent(this, MainActivity::class.java))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending timeout so it cannot fire after destruction.
        handler.removeCallbacksAndMessages(null)
    }
}
