/*
 * Plays the video at the "video_url" extra with standard MediaController controls, titled from the
 * "titulo" extra or "Video". Errors from a missing URL, a failed open or playback appear in
 * txtVideoError. Playback pauses in onPause and is stopped in onDestroy.
 */
package info.milaren.moteros

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity

class VideoVisorActivity : AppCompatActivity() {

    private lateinit var video: VideoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_visor)

        video = findViewById(R.id.videoView)
        val txtErr = findViewById<TextView>(R.id.txtVideoError)
        findViewById<View>(R.id.btnVideoCerrar).setOnClickListener { finish() }

        val url = intent.getStringExtra("video_url")
        val titulo = intent.getStringExtra("titulo")
        findViewById<TextView>(R.id.txtVideoTitulo).text = titulo ?: "Video"

        // Returns before any listener is set; video is already assigned, so onPause and onDestroy
        // still work.
        if (url.isNullOrBlank()) {
            txtErr.visibility = View.VISIBLE
            txtErr.text = "No encontré el video."
            return
        }

        // Controles de reproducción estándar (play/pausa, seek).
        val controles = MediaController(this)
        controles.setAnchorView(video)
        video.setMediaController(controles)

        // Playback starts only once the media is prepared, and it plays once without looping.
        video.setOnPreparedListener { mp ->
            mp.isLooping = false
            video.start()
        }
        // Returning true marks the error as handled, so VideoView shows no dialog of its own.
        video.setOnErrorListener { _, _, _ ->
            txtErr.visibility = View.VISIBLE
            txtErr.text = "No pude reproducir el video."
            true
        }

        try {
            video.setVideoURI(Uri.parse(url))
            video.requestFocus()
        } catch (_: Throwable) {
            txtErr.visibility = View.VISIBLE
            txtErr.text = "No pude abrir el video."
        }
    }

    override fun onPause() {
        super.onPause()
        if (video.isPlaying) video.pause()
    }

    override fun onDestroy() {
        // Any exception from stopping is ignored so that super.onDestroy still runs.
        try { video.stopPlayback() } catch (_: Throwable) {}
        super.onDestroy()
    }
}
