// Stand-in for the robotmedia Android Billing Library's BillingRequest (IAB2 client; not served
// here): only its response codes, whose ordinals are the Play billing response codes.
package net.robotmedia.billing;

public class BillingRequest {

    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR,
        RESULT_ITEM_ALREADY_OWNED,
        RESULT_ITEM_NOT_OWNED;

        public static boolean isResponseOk(int response) {
            return response == RESULT_OK.ordinal();
        }

        /** The code for a Play response code; RESULT_ERROR for an unknown one. */
        public static ResponseCode valueOf(int response) {
            ResponseCode[] values = values();
            return response >= 0 && response < values.length ? values[response] : RESULT_ERROR;
        }
    }
}
