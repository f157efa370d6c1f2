/*
 * Decodes raw hex strings reported for an appliance attribute into typed AttributeValue objects.
 * parseAttribute fetches the raw string for a jid and attribute id from ApplianceManager, and
 * decodeByAttributeId then picks a parser by exact id string; an id that is not listed yields
 * null. Most parsers cut fixed two- or four-character slices through parseHexRange and turn an
 * empty string into a -1 sentinel. Some use 0, a fixed default or a no-argument constructor
 * instead.
 */
package com.ge.haierapp.attribute;

import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.haierapp.HaierAppApplication;
import com.ge.haierapp.R;
import com.ge.haierapp.attribute.cluster.DecimalSetting;
import com.ge.haierapp.attribute.cluster.DemandResponseSetting;
import com.ge.haierapp.attribute.cluster.FanModeSetting;
import com.ge.haierapp.attribute.cluster.FanSpeedSetting;
import com.ge.haierapp.attribute.cluster.FilterStatusSetting;
import com.ge.haierapp.attribute.cluster.HumiditySetting;
import com.ge.haierapp.attribute.cluster.OnOffState;
import com.ge.haierapp.attribute.cluster.TemperatureSetting;
import com.ge.haierapp.attribute.extended.ModeBase;
import com.ge.haierapp.attribute.extended.ModeFlag;
import com.ge.haierapp.attribute.extended.ModeList;
import com.ge.haierapp.attribute.extended.TemperatureRange;
import com.ge.haierapp.attribute.text.StringSetting;
import com.ge.haierapp.attribute.value.HeaterFlag;
import com.ge.haierapp.attribute.value.HeaterLevel;
import com.ge.haierapp.attribute.value.HeaterLimits;
import com.ge.haierapp.attribute.value.HeaterModeList;
import com.ge.haierapp.attribute.value.HeaterModeSetting;
import com.ge.haierapp.attribute.value.HeaterSetting;
import com.ge.haierapp.attribute.value.HeaterTemperature;
import com.ge.haierapp.attribute.value.HeaterValue;

public class AttributeValue {
    /**
     * Resolved once when the class is first loaded, so the application instance must already exist
     * at that point.
     */
    public static final String DASH = HaierAppApplication.getInstance().getString(R.string.dash);

    /**
     * Reads value[start, end) as hex: "1a2b" gives 26 for 0..2 and 43 for 2..4. An empty string,
     * one too short for the range, or non-hex characters all yield 0 because the exception is
     * swallowed. value must not be null.
     */
    private static int parseHexRange(String value, int start, int end) {
        int result = 0;
        if (!value.isEmpty()) {
            try {
                result = Integer.parseInt(value.substring(start, end), 16);
            } catch (Exception ignore) {
            }
        }
        return result;
    }


    private static AttributeValue parseByteValue(String value) {
        return value.isEmpty()
                ? new HeaterModeList(-1)
                : new HeaterModeList(parseHexRange(value, 0, 2));
    }

    /**
     * Reads two 16-bit halves: "00320064" gives 50 and 100. A four-character string leaves the
     * second half at 0 because its substring fails.
     */
    private static AttributeValue parsePairValue(String value) {
        return value.isEmpty()
                ? new HeaterLimits(-1, -1)
                : new HeaterLimits(parseHexRange(value, 0, 4), parseHexRange(value, 4, 8));
    }

    private static AttributeValue parseUint16Setting(String value) {
        return value.isEmpty()
                ? new HumiditySetting(-1)
                : new HumiditySetting(parseHexRange(value, 0, 4));
    }

    /**
     * An empty string is replaced with "00", so StringSetting always gets a non-empty value.
     */
    private static StringSetting parseTextAttributeValue(String value) {
        if (value.isEmpty()) {
            value = "00";
        }
        return new StringSetting(value);
    }

    /**
     * Passes the raw string through unchanged, even when it is empty.
     */
    private static AttributeValue parseTextValue(String value) {
        return new OnOffState(value);
    }

    public static AttributeValue decodeByAttributeId(String id, String value) {
        // Ids match only as exact, case-sensitive strings, so "0x404B" would fall through to null.
        // 0x4024 and 0x4026 share one parser.
        switch (id) {
            case "0x0007":
                return parseTextAttributeValue(value);
            case "0x4020":
                return parseUint8Value(value);
            case "0x4024":
                return parseUint16Value(value);
            case "0x4028":
                return parseHexWordValue(value);
            case "0x4025":
                return parseInt16Value(value);
            case "0x4026":
                return parseUint16Value(value);
            case "0x404b":
                return parseBoolValue(value);
            case "0x4040":
                return parseByteValue(value);
            case "0x4047":
                return parsePairValue(value);
            case "0x4049":
                return parseWordValue(value, true);
            case "0x404a":
                return parseWordValue(value, false);
            case "0x7003":
                return parseUint16Setting(value);
            case "0x7a00":
                return parseSignedByteValue(value);
            case "0x7a01":
                return parseByteEnumValue(value);
            case "0x7a02":
                return parseEnumByteValue(value);
            case "0x7a04":
                return parseUint8Setting(value);
            case "0x7a0f":
                return parseTextValue(value);
            case "0xd005":
                return parseOptionalUint16Value(value);
            case "0xd006":
                return parseOptionalByteValue(value);
            case "0x7b00":
                return parseExtendedWordValue(value);
            case "0x7b05":
                return parseExtendedByteValue(value);
            case "0x7b06":
                return parseExtendedPairValue(value);
            case "0x7b07":
                return parseExtendedCodeValue(value);
        }

        return null;
    }

    /**
     * Returns null for any attribute id missing from the switch in decodeByAttributeId.
     */
    public static AttributeValue parseAttribute(String jid, String attributeId) {
        ApplianceManager manager = ApplianceManager.getInstance();
        String rawValue = manager.getPropertyFor(jid, attributeId);
        return decodeByAttributeId(attributeId, rawValue);
    }

    private static AttributeValue parseExtendedPairValue(String value) {
        // An empty or all-ff value gives the no-argument TemperatureRange. Otherwise the first
        // byte is the start and the second is the end, so "2846" gives 40 to 70.
        if (value.isEmpty() || "ffff".equalsIgnoreCase(value)) {
            return new TemperatureRange();
        }

        int rangeStart = parseHexRange(value, 0, 2);
        int rangeEnd = parseHexRange(value, 2, 4);
        return new TemperatureRange(rangeStart, rangeEnd);
    }

    private static AttributeValue parseExtendedCodeValue(String value) {
        return value.isEmpty() || "ff".equalsIgnoreCase(value)
                ? new ModeFlag(-1)
                : new ModeFlag(parseHexRange(value, 0, 2));
    }

    private static AttributeValue parseExtendedByteValue(String value) {
        return value.isEmpty() || "ff".equalsIgnoreCase(value)
                ? new ModeBase(-1)
                : new ModeBase(parseHexRange(value, 0, 2));
    }

    private static AttributeValue parseExtendedWordValue(String value) {
        int intValue = 0;
        // Unlike the fixed-slice parsers, this reads the whole string, so "0105" gives 261. Empty,
        // "ff", non-hex text, or a value above Integer.MAX_VALUE such as "ffffffff" all leave 0.
        if (!value.isEmpty() && !"ff".equalsIgnoreCase(value)) {
            try {
                intValue = Integer.parseInt(value, 16);
            } catch (Exception ignore) {
            }
        }
        return new ModeList(intValue);
    }

    private static AttributeValue parseOptionalUint16Value(String value) {
        // "ffff" is treated like an empty value and maps to -1; "00c8" gives 200.
        return value.isEmpty() || "ffff".equalsIgnoreCase(value)
                ? new DecimalSetting(-1)
                : new DecimalSetting(parseHexRange(value, 0, 4));
    }

    private static AttributeValue parseOptionalByteValue(String value) {
        return value.isEmpty() || "ff".equalsIgnoreCase(value)
                ? new DemandResponseSetting(-1)
                : new DemandResponseSetting(parseHexRange(value, 0, 2));
    }

    private static AttributeValue parseUint8Value(String value) {
        return value.isEmpty()
                ? new HeaterModeSetting(-1)
                : new HeaterModeSetting(parseHexRange(value, 0, 2));
    }

    private static AttributeValue parseUint16Value(String value) {
        // There is no empty check here: an empty value reaches parseHexRange and becomes 0, not
        // -1.
        return new HeaterLevel(parseHexRange(value, 0, 4));
    }

    private static AttributeValue parseHexWordValue(String value) {
        return value.isEmpty()
                ? new HeaterValue(-1)
                : new HeaterValue(parseHexRange(value, 0, 4));
    }

    private static AttributeValue parseBoolValue(String value) {
        if (value.isEmpty()) {
            return new HeaterFlag(false);
        }

        // Looks only at the fourth byte (characters 6 to 8) and tests bit 1. "00000002" gives true
        // and "00000001" gives false. A value shorter than eight characters reads as 0, so it
        // gives false.
        int rawValue = parseHexRange(value, 6, 8);
        boolean isFlagSet = (rawValue & 2) != 0;
        return new HeaterFlag(isFlagSet);
    }

    private static AttributeValue parseInt16Value(String value) {
        return value.isEmpty()
                ? new HeaterTemperature(-1)
                : new HeaterTemperature(parseHexRange(value, 0, 4));
    }

    private static AttributeValue parseWordValue(String value, boolean includeHighPrecision) {
        if (value.isEmpty()) {
            // An empty value gets a fixed default that depends on the flag: 336 when true (0x4049)
            // and 2376 when false (0x404a).
            return new HeaterSetting(includeHighPrecision ? 336 : 2376);
        }
        int hexValue = parseHexRange(value, 0, 4);
        return new HeaterSetting(hexValue);
    }

    private static AttributeValue parseByteEnumValue(String value) {
        // Empty input gives 0 here too, since there is no -1 branch.
        return new FanModeSetting(parseHexRange(value, 0, 2));
    }

    private static AttributeValue parseUint8Setting(String value) {
        return new FilterStatusSetting(parseHexRange(value, 0, 2));
    }

    private static AttributeValue parseEnumByteValue(String value) {
        return value.isEmpty()
                ? new TemperatureSetting(-1)
                : new TemperatureSetting(parseHexRange(value, 0, 2));
    }

    private static AttributeValue parseSignedByteValue(String value) {
        return value.isEmpty()
                ? new FanSpeedSetting(-1)
                : new FanSpeedSetting(parseHexRange(value, 0, 2));
    }
}
