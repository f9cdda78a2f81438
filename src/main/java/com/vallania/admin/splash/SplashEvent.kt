/*
 * Events fed to SplashPresenter, where Skip makes it jump straight to the Exiting phase.
 */
package com.vallania.admin.splash

internal sealed interface SplashEvent {
    data object Skip : SplashEvent
}
