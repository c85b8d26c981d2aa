package listeners

/**
 * What the sign-in screen's controls ask for.
 */
interface LoginListener {
    fun onSignInClicked()
    fun onForgotPasswordClicked()
}
