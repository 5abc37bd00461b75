/*
 * Chooses the active account from the saved preference and the Facebook and Restream login states,
 * then stores and publishes it through preferences and a BehaviorSubject.
 */
package io.live4

import io.live4.facebook.FBPermissionHelpers

import rx.subjects.BehaviorSubject

class Accounts(private val appState: AppState) {

    /**
     * Seeded by resolving at construction, so prefs and restream must already exist on the
     * AppState passed in.
     */
    private var activeAccount: BehaviorSubject<Account> = BehaviorSubject.create(resolveActiveAccount())

    fun setActiveAccount(account: Account) {
        appState.prefs().activeAccount = account
        activeAccount.onNext(account)
    }

    fun resetActiveAccount(): Account {
        val account = resolveActiveAccount()
        // Writes preferences only when the value changes, but emits on every call.
        if (appState.prefs().activeAccount != account) {
            appState.prefs().activeAccount = account
        }
        activeAccount.onNext(account)
        return account
    }

    fun resolveActiveAccount(): Account {
        var activeAccount: Account = appState.prefs().activeAccount
        val loggedIn = FBPermissionHelpers.isLoggedIn()
        val loggedInRestream = appState.restream().isLoggedIn()

        // Both logged in keeps the saved choice unless it is None; a single login forces that
        // account, so a saved Restream with only Facebook logged in gives Facebook.
        if (loggedIn && loggedInRestream) {
            if (activeAccount == Account.None) {
                activeAccount = Account.Facebook
            }
        } else if (loggedIn) {
            activeAccount = Account.Facebook
        } else if (loggedInRestream) {
            activeAccount = Account.Restream
        } else {
            activeAccount = Account.None
        }

        return activeAccount
    }

}
