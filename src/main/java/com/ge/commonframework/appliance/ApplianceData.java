package com.ge.commonframework.appliance;

import com.ge.commonframework.systemUtility.TemperatureUtils;

import java.util.HashMap;

/**
 * Holds the state of a single appliance.
 *
 * <p>Properties are stored as string key-value pairs where keys follow the ERD
 * identifier format (e.g. "0x0001" for serial number, "0x0008" for type code).</p>
 */
public class ApplianceData {
    /**
     * All fields start as "", so getters return "" rather than null before anything is set.
     */
    private String jid = "";
    private String model = "";
    private String typeCode = "";
    private String serialNumber = "";
    private String secret = "";
    private String displayName = "";
    private String firmwareVersion = "";
    private String serviceId = "";
    private String acmStatusValue = "";
    private String appStatusValue = "";
    private String snoozeValue = "";
    private HashMap<String, String> settings = new HashMap<>();
    private HashMap<String, String> properties = new HashMap<>();

    public ApplianceData() {
    }

    /**
     * @param jid   XMPP JID of the appliance
     * @param model model name
     */
    public ApplianceData(String jid, String model) {
        this.jid = jid;
        this.model = model;
    }

    /** Sets the appliance snooze value. */
    public void setSnooze(String value) {
        // Null is ignored, but an empty string replaces the stored value.
        if (value != null) this.snoozeValue = value;
    }

    /** Stores a raw ERD key-value pair in the properties map. */
    public void setProperty(String key, String value) {
        // A null key or value is ignored, and the previous entry is kept.
        if (key != null && value != null) properties.put(key, value);
    }

    /**
     * Converts and stores the appliance serial number.
     *
     * @param serialNumber raw or hex-encoded serial string
     * @param isBinary     if {@code true} the string is taken as-is;
     *                     if {@code false} it is decoded via {@link TemperatureUtils#hexToAsciiUntilNull}
     */
    public void setSerialNumber(String serialNumber, boolean isBinary) {
        // A null or empty serial leaves the previous serial unchanged.
        if (serialNumber != null && !serialNumber.equals("")) {
            if (isBinary) {
                this.serialNumber = serialNumber;
            } else {
                this.serialNumber = TemperatureUtils.hexToAsciiUntilNull(serialNumber);
            }
        }
    }

    /**
     * Bulk-updates this appliance's properties from a key-value map. Keys already
     * present are overwritten; new keys are added. The serial number, secret, and
     * type code are extracted and normalised automatically.
     */
    public void updateProperties(HashMap<String, String> data) {
        if (data == null) {
            return;
        }
        // Incoming keys replace existing ones and all other stored keys are kept.
        properties.keySet().removeAll(data.keySet());
        properties.putAll(data);

        // The serial must be stored before mapByFilter runs, because the mapping matches against
        // this.serialNumber. If "0x0001" is absent, the previous serial stays in place.
        setSerialNumber(data.get("0x0001"), false);
        setSecret(data.get("0x0002"), false);

        String typeCodeRaw = data.get("0x0008");
        // data must contain "0x0008", because mapByFilter lower-cases the raw code. The result is
        // the lower-cased code unless a serial rule replaces it.
        String mappedTypeCode = ApplianceManager.getInstance().mapByFilter(typeCodeRaw, this.serialNumber);

        // This overwrites the raw "0x0008" copied by putAll, so getProperty("0x0008") returns the
        // mapped code.
        setProperty("0x0008", mappedTypeCode);
        this.setTypeCode(mappedTypeCode);

        // The name is derived only when none is set, so a nickname given earlier survives later
        // updates.
        if (displayName == null || displayName.equals("")) {
            updateDisplayNameFromTypeCode();
        }
    }

    /**
     * Derives the display name from the current {@link #typeCode}. Unknown type
     * codes resolve to {@code "Unknown"}.
     */
    private void updateDisplayNameFromTypeCode() {
        // The match is case-sensitive. "0a" gives "Air Conditioner" but "0A" gives "Unknown".
        // Because mapByFilter lower-cases codes, "FF" arriving through updateProperties becomes
        // "ff" and resolves through default. typeCode is never null here, since it starts as ""
        // and setTypeCode ignores null.
        switch (typeCode) {
            case "00":
                this.displayName = "Water Heater";
                break;
            case "01":
                this.displayName = "Dryer";
                break;
            case "02":
                this.displayName = "Washer";
                break;
            case "03":
                this.displayName = "Fridge";
                break;
            case "04":
                this.displayName = "Microwave";
                break;
            case "05":
                this.displayName = "Advantium";
                break;
            case "06":
                this.displayName = "Dishwasher";
                break;
            case "07":
                this.displayName = "Oven";
                break;
            case "08":
                this.displayName = "Electric Range";
                break;
            case "09":
                this.displayName = "Gas Range";
                break;
            case "0a":
                this.displayName = "Air Conditioner";
                break;
            case "0b":
                this.displayName = "Cooktop";
                break;
            case "0c":
                this.displayName = "Pizza Oven";
                break;
            case "0e":
                this.displayName = "Split Air Conditioner";
                break;
            case "0d":
                this.displayName = "Gas Cooktop";
                break;
            case "0f":
                this.displayName = "Hood";
                break;
            case "FF":
            default:
                this.displayName = "Unknown";
                break;
        }
    }

    public String getSnooze() {
        return snoozeValue;
    }

    public String getAcmStatus() {
        return acmStatusValue;
    }

    public void setAcmStatus(String status) {
        if (status != null) {
            this.acmStatusValue = status;
        }
    }

    public void setSecret(String value, boolean isBinary) {
        // A null or empty secret leaves the previous secret unchanged.
        if (value == null || value.isEmpty()) {
            return;
        }

        if (isBinary) {
            this.secret = value;
        } else {
            this.secret = TemperatureUtils.hexToAscii(value);
        }
    }

    public String getAppStatus() {
        return appStatusValue;
    }

    public void setAppStatus(String status) {
        if (status != null) {
            this.appStatusValue = status;
        }
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        if (jid != null) {
            this.jid = jid;
        }
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        if (model != null) {
            this.model = model;
        }
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        if (typeCode != null) {
            this.typeCode = typeCode;
        }
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Sets the display name for this appliance, with normalization.
     * If name is null or empty, calls updateDisplayNameFromTypeCode() to set it by typeCode.
     * If name is "Refrigerator" (any case), sets it to "Fridge".
     * Otherwise uses the name as-is.
     */
    public void setDisplayName(String name) {
        // A null or empty name falls back to the type-code name. Any case of "refrigerator"
        // becomes "Fridge", for example "REFRIGERATOR".
        if (name == null || name.length() <= 0) {
            updateDisplayNameFromTypeCode();
            return;
        }

        if (!name.toLowerCase().equals("refrigerator")) {
            this.displayName = name;
        } else {
            this.displayName = "Fridge";
        }
    }

    public String getSecret() {
        return secret;
    }

    public void setFirmwareVersion(String fwVersion) {
        if (fwVersion != null) {
            this.firmwareVersion = fwVersion;
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * An absent key gives "" instead of null.
     */
    public String getProperty(String key) {
        return properties != null && properties.containsKey(key) ? properties.get(key) : "";
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void clearProperties() {
        this.properties.clear();
    }
}
