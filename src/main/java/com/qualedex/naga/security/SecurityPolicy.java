/*
 * Holds the choices LoginFlow reads when it builds its steps. Every value defaults to NO or false.
 * The setters are package-private and return this, so outside code gets a policy only from the
 * three preset factory methods, each of which chains setters on a new instance.
 */
package com.qualedex.naga.security;

import java.io.Serializable;

/**
 * Defines security requirements for the login flow.  This class configures the steps of the
 * {@link LoginFlow} class.
 */
public class SecurityPolicy implements Serializable {
    /**
     * LoginFlow honours IF_FIRST_LOGIN only for the security question and IF_PIN_NOT_SET only for
     * the PIN offer. Any value other than YES or the honoured option counts as not required.
     */
    public enum Requirement {
        YES, NO, IF_FIRST_LOGIN, IF_PIN_NOT_SET
    }

    private Requirement emailRequirement = Requirement.NO;
    private boolean allowPasswordReset = false;
    private Requirement securityQuestionRequirement = Requirement.NO;
    private Requirement pinRequirement = Requirement.NO;
    private Requirement offerPinRequirement = Requirement.NO;

    /**
     * Creates a policy that enables the email, password reset, security question and PIN offer
     * options.
     */
    public static SecurityPolicy createFullPolicy() {
        // Because email is required, LoginFlow starts with the EMAIL step alone. With password
        // reset allowed, a user not yet in the datastore then gets no further steps.
        return new SecurityPolicy().setEmailRequirement(Requirement.YES)
                .setAllowPasswordReset(true)
                .setSecurityQuestionRequirement(Requirement.YES)
                .setOfferPinRequirement(Requirement.YES);
    }

    /**
     * Creates a policy that displays the security question on the first login and offers a PIN
     * when none is set.
     */
    public static SecurityPolicy createFirstLoginPolicy() {
        return new SecurityPolicy().setSecurityQuestionRequirement(Requirement.IF_FIRST_LOGIN)
                .setOfferPinRequirement(Requirement.IF_PIN_NOT_SET);
    }

    /**
     * Creates a policy that requires a PIN.
     */
    public static SecurityPolicy createPinPolicy() {
        // Only the PIN requirement is set, so LoginFlow queues PIN or PASSWORD, then
        // RESET_PASSWORD, with no PIN offer.
        return new SecurityPolicy().setPinRequirement(Requirement.YES);
    }

    SecurityPolicy() {
    }

    public Requirement getEmailRequirement() {
        return emailRequirement;
    }

    SecurityPolicy setEmailRequirement(Requirement emailRequirement) {
        this.emailRequirement = emailRequirement;
        return this;
    }

    public boolean getAllowPasswordReset() {
        return allowPasswordReset;
    }

    SecurityPolicy setAllowPasswordReset(boolean allowPasswordReset) {
        this.allowPasswordReset = allowPasswordReset;
        return this;
    }

    public Requirement getSecurityQuestionRequirement() {
        return securityQuestionRequirement;
    }

    SecurityPolicy setSecurityQuestionRequirement(Requirement securityQuestionRequirement) {
        this.securityQuestionRequirement = securityQuestionRequirement;
        return this;
    }

    public Requirement getPinRequirement() {
        return pinRequirement;
    }

    SecurityPolicy setPinRequirement(Requirement pinRequirement) {
        this.pinRequirement = pinRequirement;
        return this;
    }

    public Requirement getOfferPinRequirement() {
        return offerPinRequirement;
    }

    SecurityPolicy setOfferPinRequirement(Requirement offerPinRequirement) {
        this.offerPinRequirement = offerPinRequirement;
        return this;
    }
}
