// Stand-in for the fee service's SDK (app.FeeTestMidlet): always answers unpaid (no phone number, result 0).
package app;

public final class FeeTestMidlet {
    private FeeTestMidlet() {
    }

    public static String queryPhoneNumber(String appId) {
        return null;
    }

    public static int runFeeTest(String phone, String appId, String level) {
        return 0;
    }
}
