/*
 * Pairs an error message with a predicate that validate runs on the input.
 */
package flipboard.gui

class InputValidator(val errorMessage: String, private val validatorCheck: (String) -> Boolean) {
    fun validate(input: String): Boolean {
        return validatorCheck(input)
    }
}
