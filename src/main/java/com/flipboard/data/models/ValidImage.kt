package com.flipboard.data.models

data class ValidImage(val url: String)
