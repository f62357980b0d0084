/*
 * Maps the numeric authorization result codes to named constants. forInt looks a code up in a
 * prebuilt map and returns null for unlisted codes: forInt(40) gives ALREADY_OPEN, while forInt(3)
 * gives null.
 */
package z9.drivers.fath.tanlock.api.om

enum class AuthResult(
    val code: Int
) {
    ACCEPTED(0),
    WRONG_TYPE(1),
    NOT_START(2),
    REJECT(5),
    MEDIUM_NOT_FOUND(10),
    USER_NOT_FOUND(20),
    USER_DISABLED(21),
    CHAIN_TIMEOUT(30),
    ALREADY_OPEN(40),
    FOUR_EYE_NEEDED(250),
    NEXT_FACTOR(255);

    companion object {
        private val map = AuthResult.entries.associateBy(AuthResult::code)
        fun forInt(code: Int) = map[code]
    }
}
