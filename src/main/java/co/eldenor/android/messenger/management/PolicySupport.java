/*
 * Converts raw policy names and second counts into English display text. Titles map known policy
 * names to fixed labels. The two interval formatters pick a unit by comparing against seconds per
 * minute, hour and day, using integer division.
 */
package co.eldenor.android.messenger.management;

public final class PolicySupport {
  private static final String TAG = PolicySupport.class.getName();

  private static final String OS_LOCK_CODE_REQUIRED = "os_lock_code_required";

  private static final String APP_PIN_CODE_LENGTH = "app_pin_code_length";
  private static final String APP_PIN_CODE_TIMEOUT = "app_pin_code_timeout";
  private static final String APP_PIN_CODE_TYPE = "app_pin_code_type";
  private static final String APP_PIN_CODE_REQUIRED = "app_pin_code_required";

  private static final String PASSWORD_MIN_LENGTH = "password_min_length";

  private static final String CLIENT_DATA_MAX_AGE_FOR_MESSAGES = "client_data_max_age_of_messages";

  /**
   * Values are in seconds.
   */
  private static final int MINUTE = 60;
  private static final int HOUR = 3600;
  private static final int DAY = 86400;

  private PolicySupport() {
  }

  /**
   * Unknown names are returned unchanged, so a new policy still shows its raw name.
   */
  public static String policyTitleFrom(String policyName) {
    String policyTitle = policyName;

    if (OS_LOCK_CODE_REQUIRED.equals(policyName)) {
      policyTitle = "OS Passcode Required";
    } else if (APP_PIN_CODE_REQUIRED.equals(policyName)) {
      policyTitle = "App Passcode Required";
    } else if (APP_PIN_CODE_TYPE.equals(policyName)) {
      policyTitle = "App Passcode Type";
    } else if (APP_PIN_CODE_LENGTH.equals(policyName)) {
      policyTitle = "App Passcode Length";
    } else if (APP_PIN_CODE_TIMEOUT.equals(policyName)) {
      policyTitle = "App Passcode Timeout";
    } else if (PASSWORD_MIN_LENGTH.equals(policyName)) {
      policyTitle = "Account Password Length";
    } else if (CLIENT_DATA_MAX_AGE_FOR_MESSAGES.equals(policyName)) {
      policyTitle = "Max Age for Messages";
    }

    return policyTitle;
  }

  /**
   * Negative means no timeout and 0 means lock at once. Example: 150 gives "After 2 minutes" and
   * 7200 gives "After 2 hours"; remainders are dropped by integer division.
   */
  public static String pinCodeIntervalStringFrom(int pinCodeInterval) {
    String str = "Indefinite";
    if (pinCodeInterval < 0) {
      str = "Indefinite";
    } else if (pinCodeInterval == 0) {
      str = "Immediate";
    } else if (pinCodeInterval == 1) {
      str = "After 1 second";
    } else if (pinCodeInterval < MINUTE) {
      str = "After " + pinCodeInterval + " seconds";
    } else if (pinCodeInterval == MINUTE) {
      str = "After 1 minute";
    } else if (pinCodeInterval < HOUR) {
      str = "After " + pinCodeInterval / MINUTE + " minutes";
    } else if (pinCodeInterval == HOUR) {
      str = "After 1 hour";
    } else if (pinCodeInterval < DAY) {
      str = "After " + pinCodeInterval / HOUR + " hours";
    }

    return str;
  }

  /**
   * Same scale as the passcode interval, plus day units. Example: 259200 gives "Up to 3 days" and
   * 90 gives "Up to 1 minutes".
   */
  public static String maxAgeIntervalStringFrom(int maxAge) {
    String maxAgeStr = "Indefinite";

    if (maxAge < 0) {
      maxAgeStr = "Indefinite";
    } else if (maxAge == 0) {
      maxAgeStr = "Immediate";
    } else if (maxAge == 1) {
      maxAgeStr = "Up to 1 second";
    } else if (maxAge < MINUTE) {
      maxAgeStr = "Up to " + maxAge + " seconds";
    } else if (maxAge == MINUTE) {
      maxAgeStr = "Up to 1 minute";
    } else if (maxAge < HOUR) {
      maxAgeStr = "Up to " + maxAge / MINUTE + " minutes";
    } else if (maxAge == HOUR) {
      maxAgeStr = "Up to 1 hour";
    } else if (maxAge < DAY) {
      maxAgeStr = "Up to " + maxAge / HOUR + " hours";
    } else if (maxAge == DAY) {
      maxAgeStr = "Up to 1 day";
    } else {
      maxAgeStr = "Up to " + maxAge / DAY + " days";
    }

    return maxAgeStr;
  }
}
