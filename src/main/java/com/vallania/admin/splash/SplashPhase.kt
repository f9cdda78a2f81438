package com.vallania.admin.splash

/**
 * Animation phases of the splash screen, advanced in order by the presenter.
 */
internal enum class SplashPhase {
    /**
     * Times are cumulative from launch: 100, then +380, +260 and +560 ms give the later marks.
     */
    Entering,       // 0 ms — initial state
    LogoRevealed,   // ~100 ms — logo is revealed
    WordmarkRevealed, // ~480 ms — wordmark is revealed beneath the logo
    BadgeRevealed,  // ~740 ms — badge is revealed beneath the wordmark
    Exiting,        // ~1300 ms — exit runs for 420 ms before onFinished fires
}
