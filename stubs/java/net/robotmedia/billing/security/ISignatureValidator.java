// Stand-in for the robotmedia Android Billing Library's ISignatureValidator (IAB2 client; not
// served here).
package net.robotmedia.billing.security;

public interface ISignatureValidator {
    boolean validate(String signedData, String signature);
}
