package com.melvenix.android.appearance;

final class NaturalSentencePlanPreferencePolicy {

    private NaturalSentencePlanPreferencePolicy() {
    }

    /**
     * A manual choice wins and is kept. Without one, a missing stored value and no active consent
     * records an explicit off decision; otherwise the feature is enabled without a manual choice.
     */
    static ProDecision onPro(
            String storedValue,
            boolean consentActive,
            Boolean manualChoiceThisEpoch
    ) {
        // A manual choice both sets enabled and is recorded as the manual choice.
        if (manualChoiceThisEpoch != null) {
            return new ProDecision(manualChoiceThisEpoch, manualChoiceThisEpoch);
        }
        // Only the absence of a stored value counts here; its content is not inspected.
        if (storedValue == null && !consentActive) {
            return new ProDecision(false, false);
        }
        // A null manualChoice means no manual choice is recorded.
        return new ProDecision(true, null);
    }

    record ProDecision(boolean enabled, Boolean manualChoice) {
    }
}
