package com.selbeVio.flutterShareItPlugin.share_it

// Example:
//                'type': "text/plain",
//                'title': "Sharing",
//                'content': data,
//                'shareAsPlainText': true,

data class ShareItParameters(val map: Map<String, Any?>) {
    /**
     * Each property reads the map key of its own name; a missing key throws on first access.
     */
    val type: String by map
    val title: String? by map
    val content: String by map
    val shareAsPlainText: Boolean by map
}
