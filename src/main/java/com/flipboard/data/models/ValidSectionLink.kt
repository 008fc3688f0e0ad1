package com.flipboard.data.models

data class ValidSectionLink(val id: String)
