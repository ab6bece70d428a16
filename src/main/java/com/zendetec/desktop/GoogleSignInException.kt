package com.zendetec.desktop

/** A failed Google sign-in; [reason] is the OAuth error code or one of GoogleSignIn's own ("timeout", "cancelled", "not_configured", ...). */
class GoogleSignInException(val reason: String) : Exception(reason)
