package com.melvenix.android.account;

/**
 * The sign-out steps in settings: a long press on the e-mail reveals the button, a tap asks for
 * confirmation, and the confirmation signs out once. Only a signed-in account with an e-mail may
 * go through; anything else falls back to hidden.
 */
public final class AccountLogoutConfirmationGate {
    private enum State { HIDDEN, REVEALED, CONFIRMING }

    private State state = State.HIDDEN;
    private boolean eligible;

    public void onAccount(boolean signedIn, String email) {
        eligible = signedIn && email != null && !email.isBlank();
        if (!eligible) state = State.HIDDEN;
    }

    public boolean revealFromLongPress() {
        if (!eligible) return false;
        if (state == State.HIDDEN) state = State.REVEALED;
        return true;
    }

    public boolean requestConfirmation() {
        if (!eligible || state != State.REVEALED) return false;
        state = State.CONFIRMING;
        return true;
    }

    public boolean confirm() {
        if (!eligible || state != State.CONFIRMING) return false;
        state = State.HIDDEN;
        return true;
    }

    public void reset() {
        state = State.HIDDEN;
    }
}
