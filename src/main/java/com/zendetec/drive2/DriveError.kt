package com.zendetec.drive2

/** A failure kind; hosts turn each value into a message via DriveHost.describeError(). */
enum class DriveError {
    /** No access to Drive. */
    NO_ACCESS,
    /** No account has been picked. */
    UNKNOWN_ACCOUNT,
    /** Drive holds no backup. */
    NO_BACKUP,
    /** Drive holds an empty backup. */
    EMPTY_BACKUP,
    /** Drive's backup file could not be read. */
    READ_FILE,
    /** The backup holds no game progress to restore. */
    NO_GAME_SAVES,
    /** An account must be connected first. */
    CONNECT_FIRST,
    /** The stored Drive sign-in expired or was revoked. */
    EXPIRED,
    /** No internet connection. */
    OFFLINE,
    /** Drive's storage quota is exceeded. */
    QUOTA,
    /** Drive refused the request. */
    REFUSED,
    /** Any other failure. */
    GENERIC,
}
