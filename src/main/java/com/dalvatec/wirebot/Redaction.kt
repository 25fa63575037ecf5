package com.dalvatec.wirebot

/**
 * Redact secrets from text before it leaves the device. Best-effort pattern
 * matching: scrubs dotted tokens, long credential strings, and the
 * WB-xxxx-xxxx-xxxx order number.
 */
fun redactSecrets(text: String): String {
    // Dotted tokens are matched first, otherwise the 40-character rule could replace each half
    // separately and leave the dot between them.
    var out = Regex("""[A-Za-z0-9_-]{24,}\.[A-Za-z0-9_-]{24,}""").replace(text, "<token>")
    out = Regex("""[A-Za-z0-9_-]{40,}""").replace(out, "<redacted>")
    // Word boundaries stop a match inside a longer run, e.g. WB-AB12-CD34-EF56.
    out = Regex("""\bWB(-[A-Za-z0-9]{4}){3}\b""").replace(out, "<order>")
    return out
}
