/*
 * Turns network exceptions into short Russian user messages and decides whether a failed request
 * should be repeated by direct IP. Both userMessage and shouldRetryViaDirectIp first ask
 * isSslOrCertProblem, which walks the cause chain, then match lowercased message substrings for
 * lookup, timeout and connection failures.
 */
package space.renlenia.player.data

import java.io.IOException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

object NetErrors {
    /**
     * Keeps e as the cause, so the original stack trace stays attached to the IOException.
     */
    fun asIo(e: Throwable, fallback: String = "Сеть недоступна"): IOException =
        IOException(userMessage(e, fallback), e)

    fun userMessage(e: Throwable?, fallback: String = "Сеть недоступна"): String {
        // A null message falls back to toString, which includes the class name, so an EOFException
        // without a message contains "exception" and yields fallback.
        val raw = (e?.message ?: e?.toString() ?: "").trim()
        val msg = raw.lowercase()
        if (isSslOrCertProblem(e, msg)) {
            return "Провайдер мешает доступу к сайту. Выберите другой сервер или VPN."
        }
        if (e is UnknownHostException ||
            msg.contains("unable to resolve") || msg.contains("no address associated") ||
            msg.contains("unknownhost") || msg.contains("timeout") || msg.contains("timed out") ||
            msg.contains("failed to connect") || msg.contains("connection abort") ||
            msg.contains("connection reset") || msg.contains("network is unreachable") ||
            msg.contains("software caused connection abort")
        ) {
            return "Нет связи с сервером"
        }
        // SSL and connectivity checks run first, so empty or long messages of those kinds still
        // get the specific text.
        if (raw.isEmpty()) return fallback
        val oneLine = raw.replace('\n', ' ').replace(Regex("\\s+"), " ").trim()
        // Messages over 90 characters or that look technical return fallback; a short one such as
        // "HTTP 503" is returned as is.
        if (oneLine.length > 90 || msg.contains("certificate") || msg.contains("subjectaltname") ||
            msg.contains("exception")
        ) {
            return fallback
        }
        return oneLine
    }

    /**
     * Uses the same SSL check and connectivity substrings as userMessage except "unknownhost", and
     * reads only message, not toString.
     */
    fun shouldRetryViaDirectIp(e: Throwable): Boolean {
        if (isSslOrCertProblem(e)) return true
        if (e is UnknownHostException) return true
        val msg = (e.message ?: "").lowercase()
        return msg.contains("unable to resolve") || msg.contains("no address associated") ||
            msg.contains("timeout") || msg.contains("timed out") ||
            msg.contains("failed to connect") || msg.contains("connection abort") ||
            msg.contains("connection reset") || msg.contains("network is unreachable") ||
            msg.contains("software caused connection abort")
    }

    fun isSslOrCertProblem(e: Throwable?, msg: String? = null): Boolean {
        var cur: Throwable? = e
        // SSLPeerUnverifiedException and SSLHandshakeException are subclasses of SSLException, so
        // any SSLException anywhere in the cause chain returns true.
        while (cur != null) {
            when (cur) {
                is SSLPeerUnverifiedException,
                is SSLHandshakeException,
                is CertificateException -> return true
                is SSLException -> return true
            }
            cur = cur.cause
        }
        // Only the top exception's message is text-matched; a passed msg is used as given, so it
        // must already be lowercased.
        val m = msg ?: (e?.message ?: "").lowercase()
        return m.contains("not verified") ||
            m.contains("hostname ") && m.contains("verif") ||
            m.contains("certificat") ||
            m.contains("trust anchor") ||
            m.contains("cleartext") ||
            m.contains("javax.net.ssl") ||
            m.contains("subjectaltnames") ||
            m.contains("sha256/")
    }
}
