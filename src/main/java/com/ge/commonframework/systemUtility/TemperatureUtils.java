/*
 * Converts whole-number temperatures between Fahrenheit and Celsius with range checks, chooses the
 * direction from a two-character unit code ("00" or "01"), and formats results for display. It
 * also holds hex string helpers. stringToHex turns text into hex, and buildFixedLengthPayload adds
 * a one-byte length and zero-pads to 64 hex characters. hexToAscii and hexToAsciiUntilNull read
 * that length-prefixed layout back into text.
 */
package com.ge.commonframework.systemUtility;

@SuppressWarnings("unused")
public class TemperatureUtils {

    //TODO Low - Define a class for temperature in order to add functions like convert units, negatives and limits in the class itself

    public static int getMaxRawValue()
    {
        return 10000;
    }

    public static int getMinRawValue()
    {
        return -10000;
    }

    public static int fahrenheitToCelsius(int fahrenheitTemp)
    {
        // Inputs outside ±10000 throw; otherwise 212 gives 180 / 1.8 = 100, and 0 gives -17.78,
        // which rounds to -18.
        if(fahrenheitTemp > getMaxRawValue() || fahrenheitTemp < getMinRawValue())
            throw new NumberFormatException("Integer Out of range - Max value: " + getMaxRawValue() + ", actual value: " + fahrenheitTemp);

        //Given Fahrenheit as X °F we can calculate the Celsius equivalent with the equation: (X °F − 32) ÷ 1.8 = C
        return (int) (Math.round((fahrenheitTemp - 32) / 1.8));
    }

    //TODO High - Validar limites de Convert To Celsius y To Fahrenheit
    public static int celsiusToFahrenheit(int celsiusTemp)
    {
        int upperLimit = 5538;
        int lowerLimit = -5573;

        if(celsiusTemp > upperLimit || celsiusTemp < lowerLimit)
            throw new NumberFormatException("Integer Out of range - Max value: " + upperLimit + ", actual value: " + celsiusTemp);

        // Example: 37 gives 98.6, which rounds to 99; -40 stays -40.
        double fahrenheitDouble = celsiusTemp * 1.8 + 32;

        return (int)Math.round(fahrenheitDouble);
    }

    public static int convertToCelsius(String currentUnit, int currentValue)
    {
        if(currentUnit == null)
            throw new NullPointerException("tempWithCurrentUnit - Unit is null");

        // "01" is the Celsius display unit; raw values are in Fahrenheit
        if(currentUnit.equals("01"))
            return fahrenheitToCelsius(currentValue);

        // Any unit other than "01" returns the value unchanged.
        return currentValue;
    }

    public static String formatTemperature(String units, int temperature) //TODO voltear temperature
    {
        String temp = "-", temperatureString = String.valueOf(temperature);
        // "01" shows Celsius converted from the raw Fahrenheit value, "00" shows the raw value in
        // Fahrenheit, and any other code gives "-"; a null units value throws
        // NullPointerException.
        if (units.equals("01") || units.equals("00"))
        {
            if (units.equals("01"))
                temp =  fahrenheitToCelsius(temperature) + " °C";
            else
                temp = temperatureString + " °F";

            return temp;
        }

        return temp;
    }

    public static String hexToAsciiUntilNull(String hex)
    {
        StringBuilder output = new StringBuilder();
        try
        {
            // The first byte is the character count, matching buildFixedLengthPayload's layout:
            // "03414200" reads 3, appends "A" and "B", then stops at the zero byte, giving "AB".
            int integerValue = Integer.parseInt(hex.substring(0, 2), 16);

            for (int i = 2; i < integerValue * 2 + 2; i += 2)
            {
                int convertedInt = Integer.parseInt(hex.substring(i, i + 2), 16);
                if(convertedInt == 0x00)
                    break;
                output.append((char)convertedInt);
            }
        }
        catch(Exception e)
        {
            // Any parse error, or input shorter than its length byte claims, throws away the
            // partial text and returns an empty string.
            output = new StringBuilder("");
        }
        return output.toString();
    }

    public static String hexToAscii(String hex) {
        StringBuilder output = new StringBuilder();
        try {
            // Same layout as hexToAsciiUntilNull, but zero bytes are kept as NUL characters
            // instead of ending the text.
            int integerValue = Integer.parseInt(hex.substring(0, 2), 16);
            for (int i = 2; i < integerValue * 2 + 2; i += 2)
                output.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        catch(Exception e)
        {
            output = new StringBuilder("");
        }
        return output.toString();
    }

    public static String hexToDecimalList(String hex, String separator) {
        String decimalList = "";
        if (hex.length() > 0) {
            // Each hex pair becomes a decimal followed by the separator, so "0aff" with "," gives
            // "10,255,"; an odd length throws StringIndexOutOfBoundsException.
            for (int i = 0; i < hex.length(); i += 2) {
                decimalList += Integer.toString(Integer.parseInt(hex.substring(i, i + 2), 16)) + separator;
            }
        }
        return decimalList;
    }

    public static String stringToHex(String word) {
        byte[] simpleBytes = word.getBytes();
        String hex = "";
        for (byte dataByte : simpleBytes) {
            // Writes each byte as two lowercase hex digits, high nibble first, so "AB" gives
            // "4142".
            hex = hex + Integer.toString((dataByte & 0xF0) >> 4, 16);
            hex = hex + Integer.toString(dataByte & 0x0F, 16);
        }
        return hex;
    }

    //TODO Low - Es muy feo siempre devolver 0
    public static int convertToFahrenheit(String units, int temperature)
    {
        // Here "01" marks a Celsius input that is converted to Fahrenheit, "00" passes through
        // unchanged, and any other code returns 0.
        if (units.equals("01") || units.equals("00"))
        {
            if (units.equals("01"))
                temperature = celsiusToFahrenheit(temperature);

            return temperature;
        }
        return 0;
    }

    public static String padLeft(String inputString, int length, String padder)
    {
        String newInput = inputString;
        // Prepends the padder, or "0" when it is null, until the string reaches length; a longer
        // padder can go past it.
        while (newInput.length() < length)
        {
            if (padder == null)
                newInput = "0" + newInput;
            else
                newInput = padder + newInput;
        }
        return newInput;
    }


    public static String buildFixedLengthPayload(String hexPayload)
    {

        // Example: "4142" is 2 bytes, so the size is "02" and the result is "024142" followed by
        // 58 zeros.
        String payloadSize = padLeft(Integer.toHexString(hexPayload.length() / 2), 2, null);

        String rawPayload =  payloadSize + hexPayload;

        int length = rawPayload.length();

        // Pad with zeros up to 64 hex characters
        for (int i = 0; i < 64 - length; i++)
        {
            rawPayload = rawPayload + "0";
        }
        return rawPayload;
    }

}
