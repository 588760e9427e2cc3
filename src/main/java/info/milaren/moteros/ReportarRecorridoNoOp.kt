/*
 * Response callback with an empty body, so the result is discarded.
 */
package info.milaren.moteros

import info.milaren.moteros.social.SocialApi

object ReportarRecorridoNoOp : Function1<SocialApi.Resp, Unit> {
    override fun invoke(it: SocialApi.Resp) {}
}
