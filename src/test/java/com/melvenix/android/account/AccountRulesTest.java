/*
 * These are plain JUnit checks of two account rule objects. One is the gate that allows sign-out
 * confirmation only after a long press on a signed-in, non-blank email. The other is the AI quota
 * block's scope and expiry.
 */
package com.melvenix.android.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountRulesTest {
    @Test
    public void logoutGateNeedsARevealedSignedInAccountAndConfirmsOnce() {
        AccountLogoutConfirmationGate gate = new AccountLogoutConfirmationGate();
        assertFalse(gate.revealFromLongPress());
        // A blank email does not count as signed in, so a long press still reveals nothing.
        gate.onAccount(true, " ");
        assertFalse(gate.revealFromLongPress());
        gate.onAccount(true, "a@example.org");
        assertFalse(gate.requestConfirmation());
        assertTrue(gate.revealFromLongPress());
        assertTrue(gate.requestConfirmation());
        assertTrue(gate.confirm());
        // A second confirm is refused, so one reveal allows one sign-out.
        assertFalse(gate.confirm());

        assertTrue(gate.revealFromLongPress());
        // Signing out withdraws the reveal, so a confirmation request is refused.
        gate.onAccount(false, "a@example.org");
        assertFalse(gate.requestConfirmation());
        gate.onAccount(true, "a@example.org");
        assertTrue(gate.revealFromLongPress());
        gate.reset();
        assertFalse(gate.requestConfirmation());
    }

    @Test
    public void quotaBlockHoldsForItsScopeUntilItLapses() {
        AndroidAiQuotaBlock block = new AndroidAiQuotaBlock();
        block.denied(1_000);
        // The block holds for the scope it was denied in and lifts when a different scope is
        // reported.
        assertTrue(block.onAccount("anonymous", 2_000));
        assertFalse(block.onAccount("account:a@example.org:free", 2_000));
        block.denied(3_000);
        // The block lasts until BLOCK_MS after the denial; it still holds one millisecond before
        // that and ends exactly at it.
        assertTrue(block.blocked(3_000 + AndroidAiQuotaBlock.BLOCK_MS - 1));
        assertFalse(block.blocked(3_000 + AndroidAiQuotaBlock.BLOCK_MS));
    }
}
