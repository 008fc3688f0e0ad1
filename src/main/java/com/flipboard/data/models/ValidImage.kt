/*
 * Wraps an image URL; the largest-size address is that same URL.
 */
package com.flipboard.data.models

data class ValidImage(val url: String) {
    /** The address of the image's largest size (the server sends one address per image). */
    val largestAvailableUrl: String get() = url
}
