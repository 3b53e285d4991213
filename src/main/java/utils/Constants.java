package utils;

/**
 * PURCHASE_FLAG is stored as a boolean; the tests read an unset key as false.
 */
public class Constants {

    // Preference key: whether the user is VIP
    public static final String PURCHASE_FLAG = "purchase_flag";
}
