package links

/** How links in text are set off from the words around them (besides their colour). */
enum class LinkStyle { PLAIN, BOLD, UNDERLINE }
