/*
 * Keeps one process-wide list of ApplianceData entries and exposes per-JID getters and setters,
 * each of which scans the list and acts on the first entry whose JID equals the argument exactly.
 * Type codes pass through filterRules: addFilters registers lower-cased codes, matchesFilterRule
 * decides which saved appliances restoreMatchingAppliances re-adds, and mapByFilter rewrites a
 * type code when a serial-number pattern matches. Snooze, ACM status and app status are written
 * through DataManager under "<jid>-suffix" keys and read back in restoreAppliance, so
 * attachContext has to supply a Context first. setPropertyAndPublish updates the local entry and
 * forwards the change to XmppManager when it is connected.
 */
package com.ge.commonframework.appliance;

import android.content.Context;

import com.ge.commonframework.https.jsonstructure.ApplianceItem;
import com.ge.commonframework.systemUtility.DataManager;
import com.ge.commonframework.xmpp.XmppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Singleton that owns the runtime collection of known appliances and the filter rules,
 * and persists per-appliance status values through {@link DataManager}.
 *
 * <p><b>Filtering logic:</b> Type codes can be registered via
 * {@link #addFilters(String...)}. Each type code maps serial-number regex patterns
 * to values; {@link #matchesFilterRule(String, String)} determines whether an
 * appliance passes the filter.</p>
 *
 * <p>This class is not thread-safe.</p>
 */
public class ApplianceManager
{
    /**
     * Static, so these values set by setCredentials are shared process-wide; nothing else in this
     * class reads them.
     */
    public static boolean productionMode = false;
    public static String authToken = "";
    public static String userId = "";
    public static String homeId = "";
    public static String regionCode = "";
    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    static private ApplianceManager singleInstance = new ApplianceManager();
    private ArrayList<ApplianceData> appliances = new ArrayList<>();
    private Context context = null;
    /**
     * Maps a lower-cased type code to a map of serial-number regex to replacement type code. An
     * empty inner map means any serial is accepted (see matchesFilterRule); addFilters only ever
     * creates empty inner maps.
     */
    private HashMap<String, HashMap<String, String>> filterRules = new HashMap<String, HashMap<String, String>>();

    static public ApplianceManager getInstance()
    {
        return singleInstance;
    }

    public void setCredentials(boolean authProd, String token, String user, String home, String region)
    {
        productionMode = authProd;
        authToken = token;
        userId = user;
        homeId = home;
        regionCode = region;
    }

    /**
     * A null context is refused and the previous one is kept; the return value tells whether the
     * context was replaced.
     */
    public boolean attachContext(Context cntx)
    {
        boolean retStat = false;
        if(cntx != null)
        {
            context = cntx;
            retStat = true;
        }

        return retStat;
    }

    public Context getContext()
    {
        return context;
    }

    /**
     * The match is exact and case-sensitive, and restoreAppliance stores lower-cased JIDs, so a
     * mixed-case query will not find those entries.
     */
    public boolean hasAppliance(String jid)
    {
        boolean retStat = false;
        for(ApplianceData a : appliances)
        {
            if(jid.equals(a.getJid()))
            {
                retStat = true;
                break;
            }
        }

        return retStat;
    }

    /**
     * Builds a populated {@link ApplianceData} from an {@link ApplianceItem}.
     *
     * <p>The domain part of the JID is taken from the stored XMPP credential and
     * appended to the item's JID. The item's type string is mapped to a type code.</p>
     *
     * @param item appliance item (must not be null)
     * @return populated ApplianceData
     */
    public ApplianceData createApplianceData(ApplianceItem item) {
        // Reads the stored xmppCredential JSON, takes its "jid" and uses the part after "@" as the
        // domain, e.g. "user@d" gives "d", so item jid "abc" becomes "abc@d". Any failure (no
        // stored data, bad JSON, no "@") is swallowed and the domain stays empty, giving "abc@".
        String jid = "";
        String rawJid = DataManager.LoadDataFromLocal(context, "xmppCredential");
        String domain = "";
        try{
            JSONObject jObject = (JSONObject) new JSONTokener(rawJid).nextValue();
            jid = jObject.getString("jid");
            String[] parts = jid.split("@");
            domain = parts[1];
        } catch (Exception e) {
        }

        ApplianceData a = new ApplianceData();
        // The item's appliance id is stored in the firmware version field; the model stays empty.
        a.setFirmwareVersion(item.getApplianceId());
        a.setJid(item.getJid() + "@" + domain);
        // Runs before the type code is set, so a null or empty nickname resolves against an empty
        // type code and becomes "Unknown"; a nickname of "Refrigerator" becomes "Fridge".
        a.setDisplayName(item.getNickname());

        // Type strings not listed leave the type code empty; "Oven" and "APPL" both map to "07". A
        // null type makes the string switch throw NullPointerException.
        switch(item.getType()) {
            case "Water Heater":
                a.setTypeCode("00");
                break;
            case "Clothes Dryer":
                a.setTypeCode("01");
                break;
            case "Clothes Washer":
                a.setTypeCode("02");
                break;
            case "Refrigerator":
                a.setTypeCode("03");
                break;
            case "Microwave":
                a.setTypeCode("04");
                break;
            case "Advantium":
                a.setTypeCode("05");
                break;
            case "Dishwasher":
                a.setTypeCode("06");
                break;
            case "Oven":
            case "APPL":
                a.setTypeCode("07");
                break;
            case "Electric Range":
                a.setTypeCode("08");
                break;
            case "Gas Range":
                a.setTypeCode("09");
                break;
            case "Air Conditioner":
                a.setTypeCode("0a");
                break;
            case "Electric Cooktop":
                a.setTypeCode("0b");
                break;
            case "Pizza Oven":
                a.setTypeCode("0c");
                break;
            case "Gas Cooktop":
                a.setTypeCode("0d");
                break;
            case "Split Air Conditioner":
                a.setTypeCode("0e");
                break;
            case "Hood":
                a.setTypeCode("0f");
                break;
            case "Unknown":
                a.setTypeCode("FF");
                break;
        }

        return a;
    }

    /**
     * Positional accessors index the list in insertion order; an index outside the list size
     * throws from ArrayList.get.
     */
    public String getJidAt(int index) throws ArrayIndexOutOfBoundsException {
        return appliances.get(index).getJid();
    }

    public void restoreAppliance(ApplianceData a) {
        // The JID is lower-cased so that the entry and its DataManager keys share one casing. A
        // new entry is created with model "unknown" only if none exists, and an existing entry
        // keeps its model.
        String jid = a.getJid().toLowerCase();
        this.addApplianceIfMissing(jid, "unknown");
        String typeCode = a.getTypeCode();
        String serialNumber = a.getSerialNumber();
        // Re-maps the type code through the current filter rules; mapByFilter always lower-cases,
        // so a saved "FF" comes back as "ff".
        String mappedTypeCode = this.mapByFilter(typeCode, serialNumber);

        this.setTypeCodeFor(jid, mappedTypeCode);
        // isBinary true copies the serial and the secret as-is, skipping hex decoding.
        this.setSerialNumberFor(jid, serialNumber, true);
        this.setSecretFor(jid, a.getSecret(), true);
        this.setFirmwareVersionFor(jid, a.getFirmwareVersion());
        this.setDisplayNameFor(jid, a.getDisplayName());
        // Status values come from DataManager rather than from the passed object, and each setter
        // writes the loaded value back under the same key.
        this.setSnoozeFor(jid, DataManager.LoadDataFromLocal(this.context, jid + "-snooze"));
        this.setAcmStatusFor(jid, DataManager.LoadDataFromLocal(this.context, jid + "-acmstatus"));
        this.setAppStatusFor(jid, DataManager.LoadDataFromLocal(this.context, jid + "-appstatus"));
    }

    public void applyJsonProperties(String jid, JSONObject jsonData) {
        // Copies each key's string value into the raw property map without deriving serial, secret
        // or type code, unlike updateApplianceFromJson. A JSONException stops the copy and keeps
        // the keys already copied; an unknown JID changes nothing.
        for(ApplianceData a : appliances) {
            if(jid.equals(a.getJid())) {
                Iterator<String> keys = jsonData.keys();

                try {
                    while(keys.hasNext()) {
                        String key = keys.next().toString();
                        String value = jsonData.get(key).toString();
                        a.setProperty(key, value);
                    }
                } catch (JSONException e) {}

                break;
            }
        }
    }

    public void restoreMatchingAppliances(ArrayList<ApplianceData> list) {
        for(ApplianceData a : list) {
            // With no filters registered, matchesFilterRule returns false for every entry, so
            // nothing in the list is restored.
            if (this.matchesFilterRule(a.getTypeCode(), a.getSerialNumber())) {
                this.restoreAppliance(a);
            }
        }
    }

    /**
     * Returns "" both for an unknown JID and for a missing key, so a caller cannot tell the two
     * apart.
     */
    public String getPropertyFor(String jid, String key)
    {
        String retVal = "";
        for(ApplianceData a : appliances)
        {
            if(jid.equals(a.getJid())) {
                retVal = a.getProperty(key);
                break;
            }
        }

        return retVal == null ? "" : retVal;
    }

    public String getSerialNumberFor(String jid)
    {
        String retVal = "";
        for(ApplianceData a : appliances)
        {
            if(jid.equals(a.getJid()))
            {
                retVal = a.getSerialNumber();
                break;
            }
        }

        return retVal;
    }

    /**
     * With isBinary false the value is hex-decoded by ApplianceData. The method returns true
     * whenever the JID is found, even if a null or empty value left the serial unchanged.
     */
    public boolean setSerialNumberFor(String jid, String value, boolean isBinary)
    {
        boolean retStat = false;

        for(ApplianceData a : appliances)
        {
            if(jid.equals(a.getJid()))
            {
                a.setSerialNumber(value, isBinary);
                retStat = true;
                break;
            }
        }

        return retStat;
    }

    public int getApplianceCount()
    {
        return appliances.size();
    }

    public String getTypeCode(String jid)
    {
        String retVal = "";
        for(ApplianceData a : appliances)
        {
            if(jid.equals(a.getJid()))
            {
                retVal = a.getTypeCode();
                break;
            }
        }

        return retVal;
    }

    public String getModelAt(int index) throws ArrayIndexOutOfBoundsException {
        return appliances.get(index).getModel();
    }

    /**
     * Builds a new list in list order, so changing it does not alter the manager's entries.
     */
    public ArrayList<String> getAllJids()
    {
        ArrayList<String> list = new ArrayList<>();

        for(ApplianceData a : appliances)
        {
            list.add(a.getJid());
        }

        return list;
    }

    /**
     * Returns true whenever the JID is found, even when a null value is ignored by ApplianceData.
     */
    public boolean setTypeCodeFor(String jid, String value) {
        boolean retStat = false;

        for(ApplianceData a : appliances)
        {
            if(jid.equals(a.getJid()))
            {
                a.setTypeCode(value);
                retStat = true;
                break;
            }
        }

        return retStat;
    }

    public String getSecretFor(String jid) {
        String retVal = "";
        for(ApplianceData a : appliances)
        {
            if(jid.equals(a.getJid()))
            {
                retVal = a.getSecret();
                break;
            }
        }

        return retVal;
    }

    /**
     * isBinary false hex-decodes the secret; true stores it unchanged. Null or empty values are
     * ignored, but the method still returns true for a found JID.
     */
    public boolean setSecretFor(String jid, String value, boolean isBinary) {
        boolean retStat = false;

        for(ApplianceData a : appliances)
        {
            if(jid.equals(a.getJid()))
            {
                a.setSecret(value, isBinary);
                retStat = true;
                break;
            }
        }

        return retStat;
    }

    public String getAppStatusFor(String jid) {
        String retVal = "";
        for(ApplianceData a : appliances)
        {
            if(jid.equals(a.getJid()))
            {
                retVal = a.getAppStatus();
                break;
            }
        }

        return retVal;
    }

    /**
     * A null status is ignored in memory but is still passed to DataManager. The key is
     * "<jid>-appstatus", e.g. "abc@d-appstatus", the same key restoreAppliance reads. Nothing is
     * stored for an unknown JID.
     */
    public void setAppStatusFor(String jid, String value) {
        for(ApplianceData a : appliances)
        {
            if(jid.equals(a.getJid()))
            {
                a.setAppStatus(value);
                DataManager.StoreDataToLocal(context, jid + "-appstatus", value);
                break;
            }
        }
    }

    public boolean setModelFor(String jid, String value) {
        boolean retStat = false;

        for(ApplianceData a : appliances)
        {
            if(jid.equals(a.getJid()))
            {
                a.setModel(value);
                retStat = true;
                break;
            }
        }

        return retStat;
    }

    public String getAcmStatusFor(String jid) {
        String retVal = "";
        // Unlike most lookups here, a null JID returns "" instead of reaching equals.
        if(jid == null) {
            return retVal;
        }

        for(ApplianceData a : appliances) {
            if(jid.equals(a.getJid())) {
                String value = a.getAcmStatus();
                retVal = value;
                break;
            }
        }

        return retVal;
    }

    public void setAcmStatusFor(String jid, String value) {
        for(ApplianceData a : appliances) {
            if(jid.equals(a.getJid())) {
                a.setAcmStatus(value);
                // Persists under "<jid>-acmstatus", mirroring setAppStatusFor.
                DataManager.StoreDataToLocal(context, jid + "-acmstatus", value);
                break;
            }
        }
    }

    public String getSnoozeFor(String jid) {
        String retVal = "";
        if(jid == null) {
            return retVal;
        }

        for(ApplianceData a : appliances) {
            if(jid.equals(a.getJid())) {
                String value = a.getSnooze();
                retVal = value;
                break;
            }
        }

        return retVal;
    }

    public void setSnoozeFor(String jid, String value) {
        for(ApplianceData a : appliances) {
            if(jid.equals(a.getJid())) {
                a.setSnooze(value);
                // Persists under "<jid>-snooze", which restoreAppliance loads back.
                DataManager.StoreDataToLocal(context, jid + "-snooze", value);
                break;
            }
        }
    }

    public boolean setDisplayNameFor(String jid, String value) {
        boolean retStat = false;

        for(ApplianceData a : appliances)
        {
            if(jid.equals(a.getJid()))
            {
                a.setDisplayName(value);
                retStat = true;
                break;
            }
        }

        return retStat;
    }

    public String getDisplayNameAt(int index) throws ArrayIndexOutOfBoundsException {
        return appliances.get(index).getDisplayName();
    }

    public String getDisplayName(String jid)
    {
        String retVal = "";
        for(ApplianceData a : appliances)
        {
            if(jid.equals(a.getJid()))
            {
                retVal = a.getDisplayName();
                break;
            }
        }

        return retVal;
    }

    public boolean setFirmwareVersionFor(String jid, String value) {
        boolean retStat = false;

        for(ApplianceData a : appliances)
        {
            if(jid.equals(a.getJid()))
            {
                a.setFirmwareVersion(value);
                retStat = true;
                break;
            }
        }

        return retStat;
    }

    public String getModel(String jid) {
        // A null JID or an unknown one returns ""; the first match returns from inside the loop.
        if(jid != null )
        {
            for(ApplianceData a : appliances)
            {
                if(jid.equals(a.getJid()))
                {
                    return a.getModel();
                }
            }

        }

        return "";
    }

    public void removeAppliance(String jid) {
        int index = 0;
        // Only the first match is removed, and the loop breaks right after the removal, so the
        // iterator does not advance over the changed list and no ConcurrentModificationException
        // follows.
        for(ApplianceData a : appliances) {
            if(jid.equals(a.getJid())) {
                appliances.remove(index);
                break;
            }

            index++;
        }

    }

    public void addApplianceIfMissing(String jid, String model) {
        boolean foundBool = false;

        // An empty JID or model adds nothing. Matching is exact, so "ABC" and "abc" become two
        // separate entries.
        if(!jid.equals("") && !model.equals("")) {
            if (appliances != null)
            {
                for(ApplianceData a : appliances) {
                    if(a.getJid().equals(jid)) {
                        foundBool = true;
                        break;
                    }
                }

                if(!foundBool) {
                    appliances.add(new ApplianceData(jid, model));
                }
            }
        }
    }

    public void clearAppliances() {
        // Replaces the list object, so lists handed out earlier by getAppliances keep the old
        // entries and see no later additions.
        appliances = null;
        appliances = new ArrayList<ApplianceData>();
    }

    public boolean updateApplianceFromJson(String jid, JSONObject jsonData) {
        boolean retStat = false;

        try
        {
            // Values are flattened with toString, so a nested JSON object becomes its JSON text.
            Iterator<String> keys = jsonData.keys();
            HashMap<String, String> tempValues = new HashMap<>();

            while(keys.hasNext())
            {
                String key = keys.next().toString();
                String value = jsonData.get(key).toString();
                tempValues.put(key, value);
            }

            for(ApplianceData a : appliances) {
                if(jid.equals(a.getJid())) {
                    // The serial is set here and again inside updateProperties, which also decodes
                    // the secret, maps "0x0008" through mapByFilter and fills an empty display
                    // name. If "0x0008" is absent, mapByFilter receives null and throws after the
                    // properties are already merged; the exception is swallowed and false is
                    // returned.
                    a.setSerialNumber(tempValues.get("0x0001"), false);
                    a.updateProperties(tempValues);
                    retStat = true;
                    break;
                }
            }
        } catch(Exception e)
        {
        }

        return retStat;
    }

    public void clearPropertiesFor(String jid)
    {
        // Catching NullPointerException covers a null JID meeting a non-empty list. Only the
        // entry's properties are cleared, and the entry stays in the list.
        try
        {
            for(ApplianceData a : appliances)
            {
                if(jid.equals(a.getJid()))
                {
                    a.clearProperties();
                    break;
                }
            }
        }
        catch(NullPointerException e)
        {
        }
    }

    public String getTypeCodeAt(int index) throws ArrayIndexOutOfBoundsException {
        return appliances.get(index).getTypeCode();
    }

    public ArrayList<ApplianceData> getAppliances()
    {
        // Returns the live internal list rather than a copy, so changes made by the caller affect
        // the manager directly; getApplianceList returns the same object.
        return appliances;
    }

    public ArrayList<ApplianceData> getApplianceList()
    {
        return appliances;
    }

    /**
     * Registers the given type codes (lower-cased) as filter keys, each with an
     * empty set of serial-number rules.
     */
    public boolean addFilters(String ...filters)
    {
        // Returns true if at least one non-null code was given, even if all of them were already
        // registered; re-registering a code keeps its existing inner rules.
        boolean retVal = false;
        HashMap<String, String> tempFilter = null;

        if(filters != null) {
            for (String f : filters) {
                if (f != null) {
                    f = f.toLowerCase();
                    if (!filterRules.containsKey(f)) {
                        tempFilter = new HashMap<String, String>();
                        filterRules.put(f, tempFilter);
                    }

                    retVal = true;
                }
            }
        }

        return retVal;
    }

    /**
     * Maps a type code through the filter rules.
     *
     * <p>If a serial-number pattern registered under the lower-cased type code matches
     * the serial number, the value stored for that pattern is returned; otherwise the
     * lower-cased type code itself.</p>
     *
     * @param typeCode     type code of the appliance
     * @param serialNumber serial number of the appliance
     * @return mapped type code
     */
    public String mapByFilter(String typeCode, String serialNumber) {
        // Lower-casing happens first, so even with no rules the result is lower case, e.g. "0A"
        // gives "0a". A null type code throws NullPointerException.
        String retType = typeCode.toLowerCase();

        if(filterRules.containsKey(retType)) {
            HashMap<String, String> found = filterRules.get(retType);
            Set<String> keys = found.keySet();
            if(!keys.isEmpty()) {
                for(String key : keys) {
                    // String.matches requires the whole serial to match the pattern. Patterns are
                    // tried in HashMap order, so when several match, which one wins is not fixed.
                    if(serialNumber.matches(key)) {
                        retType = found.get(key);
                        break;
                    }
                }
            }
        }

        return retType;
    }

    /**
     * Returns {@code true} if the given type-code + serial-number combination passes
     * the filter rules.
     *
     * <p>The type code is lower-cased before lookup; serial-number patterns are
     * matched case-sensitively.</p>
     *
     * @param typeCode     type-code string from the appliance
     * @param serialNumber serial number string
     */
    public boolean matchesFilterRule(String typeCode, String serialNumber) {
        boolean retVal = false;
        // A null type code throws NullPointerException here before any lookup.
        typeCode = typeCode.toLowerCase();

        if(filterRules.containsKey(typeCode)) {
            HashMap<String, String> found = filterRules.get(typeCode);

            // After addFilters("07"), ("07", any serial) passes through this branch, while ("08",
            // x) fails because "08" is not a key.
            if(found.isEmpty()) {
                retVal = true;
            } else {
                Set<String> keys = found.keySet();
                if(!keys.isEmpty()) {
                    for(String key : keys) {
                        if(serialNumber.matches(key)) {
                            retVal = true;
                            break;
                        }
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Writes {@code value} for the given ERD {@code key} to the local model and,
     * if the XMPP connection is alive, sends it over XMPP.
     *
     * @param jid   JID of the target appliance
     * @param key   ERD identifier string
     * @param value new value as a string
     * @return {@code true} if the appliance was found in the local model
     */
    public boolean setPropertyAndPublish(String jid, String key, String value) {
        boolean retStat = false;

        for(ApplianceData a : appliances)
        {
            if(jid.equals(a.getJid()))
            {
                a.setProperty(key, value);
                // For "0x0001" the value is hex-decoded into the serial; for "0x0008" the raw
                // value just stored is replaced by the filter-mapped, lower-cased code. Other keys
                // are only stored.
                if(key.equals("0x0001"))
                {
                    a.setSerialNumber(value, false);
                }
                if(key.equals("0x0008")) {
                    String tempCode = this.mapByFilter(value, a.getSerialNumber());
                    a.setProperty("0x0008", tempCode);
                    a.setTypeCode(tempCode);
                }

                if(XmppManager.getInstance().isConnected()) {
                    // The topic is built from the key, e.g. "0x0008" gives "/UUID/erd/0x0008", and
                    // the unmapped value is sent. The local update happens even when disconnected,
                    // and the return value only reflects whether the JID was found.
                    String retTopic = "/UUID/erd/" + key;
                    XmppManager.getInstance().sendData("POST", retTopic, key, value, jid);
                }
                retStat = true;
                break;
            }
        }

        return retStat;
    }
}
