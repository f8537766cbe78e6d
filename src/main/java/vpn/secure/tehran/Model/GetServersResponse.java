/*
 * Holds the settings the client gets back in one response: user identity, update details, two
 * lists of connection requests, ad settings, traffic-check limits, timeouts, blocked package lists
 * and network details. Every field has a plain getter and setter, and no method checks, converts
 * or derives a value, so each read returns exactly what was set. Object and list fields stay null,
 * and int and boolean fields stay 0 and false, for anything never set, so readers must handle
 * those defaults. Lists are kept and returned by reference, so a change made through a returned
 * list shows up in this object.
 */
package vpn.secure.tehran.Model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Every type held in a field here (UpdateDetails, ConnectionRequest, AdmobDetails,
 * BackendResistance, NetworkDetails) must also be Serializable, or writing an instance throws
 * NotSerializableException. No serialVersionUID is declared, so adding, removing or retyping a
 * field changes the computed one, and copies stored in the old shape will fail to read back.
 */
public class GetServersResponse implements Serializable {

    /**
     * userHash and userId are stored side by side with nothing here tying one to the other; userId
     * reads 0 until set.
     */
    private String userHash;
    private String ipCheckUrl;
    /**
     * Null until set; when present, its getMessage picks the text for the device language.
     */
    private UpdateDetails update;
    /**
     * Both lists hold ConnectionRequest but are separate, so setting or changing
     * connectionRequests leaves adServerConnectionRequests untouched, and either may be null or
     * empty on its own.
     */
    private ArrayList<ConnectionRequest> connectionRequests;
    private ArrayList<ConnectionRequest> adServerConnectionRequests;
    /**
     * Elements are boxed Integer, so a null entry in the list throws NullPointerException when it
     * is unboxed into an int.
     */
    private ArrayList<Integer> reviewRunIndexes;
    private ArrayList<String> splashMessages;
    /**
     * admob and admobDetailsList are independent: nothing copies the single entry into the list or
     * checks either against admobThreshold.
     */
    private AdmobDetails admob;
    private ArrayList<AdmobDetails> admobDetailsList;
    private int admobThreshold;
    /**
     * For each is-prefixed boolean the setter drops the prefix (isTrafficCheckEnable /
     * setTrafficCheckEnable), so by JavaBeans rules the property is trafficCheckEnable while the
     * field is isTrafficCheckEnable; tools that go by field name and tools that go by accessor see
     * different names.
     */
    private boolean isTrafficCheckEnable;
    private boolean isDisconnectOnSplashAllowed;
    private boolean isTrafficCheckEnableSplash;
    private boolean isForeignAdLoadEnable;
    /**
     * The plain and Splash timeout/try-count pairs are four separate ints; nothing here links the
     * pairs, rejects negative values or states a unit, and each reads 0 if never set.
     */
    private int trafficCheckTimeout;
    private int trafficCheckTryCount;
    private int trafficCheckTimeoutSplash;
    private int trafficCheckTryCountSplash;
    /**
     * Stored as given, like the traffic-check pairs, with 0 when absent.
     */
    private int adServerTimeout;
    private int adServerConnectTryCount;
    private String directLink;
    private int appInBackgroundTimeout;
    private int adInBackgroundTimeout;
    private int userId;
    private ArrayList<String> networkDetailsUrls;
    /**
     * Kept exactly as given, with no case folding or trimming, so any comparison against these
     * codes must match their stored form.
     */
    private ArrayList<String> shitCountryCodes;
    private BackendResistance backendResistance;
    /**
     * Stored as given; 0 when never set, and no check here rejects negative values.
     */
    private int maxConnectionDuration;
    /**
     * blockedPackageNames and blockedPackageNamesAdServer are separate lists; an entry in one is
     * not implied in the other.
     */
    private ArrayList<String> blockedPackageNames;
    private ArrayList<String> blockedPackageNamesAdServer;
    private boolean isSilenceDisconnect;
    /**
     * The NetworkDetails getters swap invalid values for placeholders, but this field itself is
     * null if never set, so check it before calling them.
     */
    private NetworkDetails network;

    public String getUserHash() {
        return userHash;
    }

    public void setUserHash(String userHash) {
        this.userHash = userHash;
    }

    public String getIpCheckUrl() {
        return ipCheckUrl;
    }

    public void setIpCheckUrl(String ipCheckUrl) {
        this.ipCheckUrl = ipCheckUrl;
    }

    public UpdateDetails getUpdate() {
        return update;
    }

    public void setUpdate(UpdateDetails update) {
        this.update = update;
    }

    /**
     * Returns the stored list itself, not a copy; adding or removing items through it changes this
     * response.
     */
    public ArrayList<ConnectionRequest> getConnectionRequests() {
        return connectionRequests;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list are seen
     * here too.
     */
    public void setConnectionRequests(ArrayList<ConnectionRequest> connectionRequests) {
        this.connectionRequests = connectionRequests;
    }

    public ArrayList<ConnectionRequest> getAdServerConnectionRequests() {
        return adServerConnectionRequests;
    }

    public void setAdServerConnectionRequests(ArrayList<ConnectionRequest> adServerConnectionRequests) {
        this.adServerConnectionRequests = adServerConnectionRequests;
    }

    public ArrayList<Integer> getReviewRunIndexes() {
        return reviewRunIndexes;
    }

    public void setReviewRunIndexes(ArrayList<Integer> reviewRunIndexes) {
        this.reviewRunIndexes = reviewRunIndexes;
    }

    public ArrayList<String> getSplashMessages() {
        return splashMessages;
    }

    public void setSplashMessages(ArrayList<String> splashMessages) {
        this.splashMessages = splashMessages;
    }

    public int getAdmobThreshold() {
        return admobThreshold;
    }

    public void setAdmobThreshold(int admobThreshold) {
        this.admobThreshold = admobThreshold;
    }

    public String getDirectLink() {
        return directLink;
    }

    public void setDirectLink(String directLink) {
        this.directLink = directLink;
    }

    public boolean isTrafficCheckEnable() {
        return isTrafficCheckEnable;
    }

    /**
     * Assigns the field without this because the parameter name lacks the is prefix and so does
     * not shadow it.
     */
    public void setTrafficCheckEnable(boolean trafficCheckEnable) {
        isTrafficCheckEnable = trafficCheckEnable;
    }

    public int getTrafficCheckTimeout() {
        return trafficCheckTimeout;
    }

    public void setTrafficCheckTimeout(int trafficCheckTimeout) {
        this.trafficCheckTimeout = trafficCheckTimeout;
    }

    public int getTrafficCheckTryCount() {
        return trafficCheckTryCount;
    }

    public void setTrafficCheckTryCount(int trafficCheckTryCount) {
        this.trafficCheckTryCount = trafficCheckTryCount;
    }

    public boolean isForeignAdLoadEnable() {
        return isForeignAdLoadEnable;
    }

    public void setForeignAdLoadEnable(boolean foreignAdLoadEnable) {
        isForeignAdLoadEnable = foreignAdLoadEnable;
    }

    public int getAdServerConnectTryCount() {
        return adServerConnectTryCount;
    }

    public void setAdServerConnectTryCount(int adServerConnectTryCount) {
        this.adServerConnectTryCount = adServerConnectTryCount;
    }

    public int getAdServerTimeout() {
        return adServerTimeout;
    }

    public void setAdServerTimeout(int adServerTimeout) {
        this.adServerTimeout = adServerTimeout;
    }

    public boolean isTrafficCheckEnableSplash() {
        return isTrafficCheckEnableSplash;
    }

    public void setTrafficCheckEnableSplash(boolean trafficCheckEnableSplash) {
        isTrafficCheckEnableSplash = trafficCheckEnableSplash;
    }

    public boolean isDisconnectOnSplashAllowed() {
        return isDisconnectOnSplashAllowed;
    }

    public void setDisconnectOnSplashAllowed(boolean disconnectOnSplashAllowed) {
        isDisconnectOnSplashAllowed = disconnectOnSplashAllowed;
    }

    public int getTrafficCheckTimeoutSplash() {
        return trafficCheckTimeoutSplash;
    }

    public void setTrafficCheckTimeoutSplash(int trafficCheckTimeoutSplash) {
        this.trafficCheckTimeoutSplash = trafficCheckTimeoutSplash;
    }

    public int getTrafficCheckTryCountSplash() {
        return trafficCheckTryCountSplash;
    }

    public void setTrafficCheckTryCountSplash(int trafficCheckTryCountSplash) {
        this.trafficCheckTryCountSplash = trafficCheckTryCountSplash;
    }

    public int getAppInBackgroundTimeout() {
        return appInBackgroundTimeout;
    }

    public void setAppInBackgroundTimeout(int appInBackgroundTimeout) {
        this.appInBackgroundTimeout = appInBackgroundTimeout;
    }

    public int getAdInBackgroundTimeout() {
        return adInBackgroundTimeout;
    }

    public void setAdInBackgroundTimeout(int adInBackgroundTimeout) {
        this.adInBackgroundTimeout = adInBackgroundTimeout;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public ArrayList<String> getNetworkDetailsUrls() {
        return networkDetailsUrls;
    }

    public void setNetworkDetailsUrls(ArrayList<String> networkDetailsUrls) {
        this.networkDetailsUrls = networkDetailsUrls;
    }

    public ArrayList<String> getShitCountryCodes() {
        return shitCountryCodes;
    }

    public void setShitCountryCodes(ArrayList<String> shitCountryCodes) {
        this.shitCountryCodes = shitCountryCodes;
    }

    public BackendResistance getBackendResistance() {
        return backendResistance;
    }

    public void setBackendResistance(BackendResistance backendResistance) {
        this.backendResistance = backendResistance;
    }

    public int getMaxConnectionDuration() {
        return maxConnectionDuration;
    }

    public void setMaxConnectionDuration(int maxConnectionDuration) {
        this.maxConnectionDuration = maxConnectionDuration;
    }

    public boolean isSilenceDisconnect() {
        return isSilenceDisconnect;
    }

    public void setSilenceDisconnect(boolean silenceDisconnect) {
        isSilenceDisconnect = silenceDisconnect;
    }

    public ArrayList<String> getBlockedPackageNames() {
        return blockedPackageNames;
    }

    public void setBlockedPackageNames(ArrayList<String> blockedPackageNames) {
        this.blockedPackageNames = blockedPackageNames;
    }

    public ArrayList<String> getBlockedPackageNamesAdServer() {
        return blockedPackageNamesAdServer;
    }

    public void setBlockedPackageNamesAdServer(ArrayList<String> blockedPackageNamesAdServer) {
        this.blockedPackageNamesAdServer = blockedPackageNamesAdServer;
    }

    public NetworkDetails getNetwork() {
        return network;
    }

    public void setNetwork(NetworkDetails network) {
        this.network = network;
    }

    public AdmobDetails getAdmob() {
        return admob;
    }

    public void setAdmob(AdmobDetails admob) {
        this.admob = admob;
    }

    public ArrayList<AdmobDetails> getAdmobDetailsList() {
        return admobDetailsList;
    }

    public void setAdmobDetailsList(ArrayList<AdmobDetails> admobDetailsList) {
        this.admobDetailsList = admobDetailsList;
    }
}
