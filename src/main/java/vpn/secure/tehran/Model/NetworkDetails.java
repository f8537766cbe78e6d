/*
 * Holds network lookup details, with Gson mapping the JSON keys query, countryCode, country, org
 * and isp onto the fields. Every field starts as "unknown", so a key absent from the JSON leaves
 * that value in place. Country, operator, ISP and country code each have two read forms: getX
 * returns "Empty" and getXName returns "-" when Validator.isValid rejects the stored value, while
 * ip and simCardOperator are returned as stored.
 */
package vpn.secure.tehran.Model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import vpn.secure.tehran.Helper.Validator;

public class NetworkDetails implements Serializable {

    @SerializedName("query")
    private String ip = "unknown";
    @SerializedName("countryCode")
    private String countryCode = "unknown";
    @SerializedName("country")
    private String country = "unknown";
    @SerializedName("org")
    private String operator = "unknown";
    @SerializedName("isp")
    private String isp = "unknown";
    private String simCardOperator = "unknown";

    public String getCountry() {
        // Pick this form or getCountryName by the placeholder wanted: the stored value is the
        // same, only the fallback text differs.
        return Validator.isValid(country) ? country : "Empty";
    }

    public String getCountryName() {
        return Validator.isValid(country) ? country : "-";
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getOperator() {
        return Validator.isValid(operator) ? operator : "Empty";
    }

    public String getOperatorName() {
        return Validator.isValid(operator) ? operator : "-";
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getIsp() {
        return Validator.isValid(isp) ? isp : "Empty";
    }

    public String getIspName() {
        return Validator.isValid(isp) ? isp : "-";
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public String getCountryCode() {
        return Validator.isValid(countryCode) ? countryCode : "Empty";
    }

    public String getCountryCodeName() {
        return Validator.isValid(countryCode) ? countryCode : "-";
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getSimCardOperator() {
        return simCardOperator;
    }

    public void setSimCardOperator(String simCardOperator) {
        this.simCardOperator = simCardOperator;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
