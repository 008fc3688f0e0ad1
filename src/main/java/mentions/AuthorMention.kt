/*
 * A mentioned user; two mentions with the same name are equal.
 */
package mentions

data class AuthorMention(val name: String)
