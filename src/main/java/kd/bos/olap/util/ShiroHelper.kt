package kd.bos.olap.util

import java.util.Base64

object ShiroHelper {
    /** the value of an HTTP Basic Authorization header */
    fun getBasicAuthorizationHeaderValue(user: String, password: String): String =
        "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray(Charsets.UTF_8))
}
