/*
 * Holds a user's profile as private text fields with getters, and writes part of it as a run of
 * XML elements for the account requests. Every value that is written passes through escapeXml, so
 * markup characters the user typed stay text inside their element. The result has no root element
 * and is meant to be placed inside an enclosing one.
 */
package com.ge.commonframework.dataModel;

/**
 * A user's account details as the account XML requests send them.
 */
public class UserInfo {

    private String password;
    private String firstName;
    private String lastName;
    private String address;
    private String address2;
    private String city;
    private String state;
    private String zip;
    private String country;
    private String phone;
    private String challengeQuestion1;
    private String answer1;
    private String challengeQuestion2;
    private String answer2;

    public String getPassword() { return password; }
    public String getFristName() { return firstName; }
    public String getLastName() { return lastName; }
    public String getAddress() { return address; }
    public String getAddress2() { return address2; }
    public String getCity() { return city; }
    public String getState() { return state; }
    public String getZip() { return zip; }
    public String getCountry() { return country; }
    public String getPhone() { return phone; }
    public String getChallengeQuestion1() { return challengeQuestion1; }
    public String getAnswer1() { return answer1; }
    public String getChallengeQuestion2() { return challengeQuestion2; }
    public String getAnswer2() { return answer2; }

    /**
     * The details as XML elements; the password is included only when asked for (registration).
     */
    public String toXmlString(boolean withPassword) {
        StringBuilder xml = new StringBuilder();
        // With withPassword true the password element comes first; with false it is left out
        // entirely, not written empty.
        if (withPassword) {
            xml.append("<password>").append(escapeXml(password)).append("</password>");
        }
        // The elements always follow this order, and each is present even when its value is empty.
        xml.append("<firstname>").append(escapeXml(firstName)).append("</firstname>");
        xml.append("<lastname>").append(escapeXml(lastName)).append("</lastname>");
        xml.append("<address>").append(escapeXml(address)).append("</address>");
        xml.append("<address2>").append(escapeXml(address2)).append("</address2>");
        xml.append("<city>").append(escapeXml(city)).append("</city>");
        xml.append("<state>").append(escapeXml(state)).append("</state>");
        xml.append("<zip>").append(escapeXml(zip)).append("</zip>");
        xml.append("<country>").append(escapeXml(country)).append("</country>");
        xml.append("<phone>").append(escapeXml(phone)).append("</phone>");
        return xml.toString();
    }

    /**
     * Returns null for null; otherwise each of the five XML markup characters becomes its entity,
     * so "a<b & c" becomes "a&lt;b &amp; c".
     */
    public static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // "&" must be replaced first: if it were replaced later, the "&" of each entity just made
        // would also become "&amp;", and "<" would end up as "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
