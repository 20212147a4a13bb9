/*
 * Formats a number for the default locale's country, such as "US", and returns the input unchanged
 * when formatting gives null.
 */
package max;

import android.telephony.PhoneNumberUtils;

import java.util.Locale;

/**
 * Formats phone numbers for display, in the device's country.
 */
public class PhoneFormatter {
    public String format(String number) {
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted != null ? formatted : number;
    }
}
