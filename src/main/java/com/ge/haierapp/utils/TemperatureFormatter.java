/*
 * Converts temperatures between raw unit-coded values and their displayed text. The unit code "01"
 * means Celsius and "00" means Fahrenheit. getUnitSuffix supplies the suffix that
 * parseDisplayedValue strips back off a displayed value.
 */
package com.ge.haierapp.utils;

import android.widget.TextView;

import com.ge.commonframework.systemUtility.TemperatureUtils;
import com.ge.haierapp.attribute.text.StringSetting;

public class TemperatureFormatter {
    public static int parseDisplayedValue(TextView text, StringSetting tempUnit) {
        String formattedText = text.getText().toString();
        // For example, "72 °F" with unit "00" finds " °F" at index 2 and parses "72". For an
        // unknown unit, the suffix is empty and indexOf gives 0, so an empty string is parsed and
        // throws NumberFormatException.
        return Integer.valueOf(formattedText.substring(0, formattedText.indexOf(getUnitSuffix(tempUnit))));
    }

    public static String getUnitSuffix(StringSetting tempUnit) {
        String suffix = "";
        if ("01".equals(tempUnit.value)) {
            suffix = " °C";
        } else if ("00".equals(tempUnit.value)) {
            suffix = " °F";
        }
        return suffix;
    }

    public static String formatHexTemperature(String val, StringSetting tempUnit) {
        String formattedTemperature;
        try {
            // The value arrives as hexadecimal; for example, "48" gives 72.
            formattedTemperature = TemperatureUtils.formatTemperature(tempUnit.value, Integer.parseInt(val, 16));
        } catch (NumberFormatException e) {
            // Text that is not valid hexadecimal falls back to the fixed value 0x56 instead of
            // failing.
            formattedTemperature = TemperatureUtils.formatTemperature(tempUnit.value, 0x56);
        }
        return formattedTemperature;
    }
}
