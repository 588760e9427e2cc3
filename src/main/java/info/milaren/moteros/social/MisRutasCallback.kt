package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp
import org.json.JSONArray

/** Callback de [SocialApi.misRutas]. Da la `Resp` y la lista cruda. */
internal class MisRutasCallback(private val cb: (Resp, JSONArray?) -> Unit) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        // The list is null, not empty, when the body or its "rutas" array is missing.
        cb(r, r.body?.optJSONArray("rutas"))
    }
}
