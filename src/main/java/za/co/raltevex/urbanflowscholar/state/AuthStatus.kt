/*
 * Lists three session states; AuthState starts at UNKNOWN before any login check.
 */
package za.co.raltevex.urbanflowscholar.state

enum class AuthStatus {
    UNKNOWN,
    LOGGED_IN,
    LOGGED_OUT,
}
