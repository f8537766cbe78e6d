/*
 * Carries an update notice: a target version code, a force flag and the message in two languages,
 * with getMessage choosing the Persian or default text by the device language.
 */
package vpn.secure.tehran.Model;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.io.Serializable;

import vpn.secure.tehran.Application.MainApplication;

public class UpdateDetails implements Serializable {

    private int finalVersionCode;
    private boolean isForce;
    private String updateMessage;
    private String updateMessageFa;

    /**
     * Leaves every field at its default: version code 0, not forced, both messages null.
     */
    public UpdateDetails() {

    }

    /**
     * Stores the given code as finalVersionCode; both messages stay null until set.
     */
    public UpdateDetails(int currentVersionCode, boolean isForce) {
        finalVersionCode = currentVersionCode;
        this.isForce = isForce;
    }

    public int getFinalVersionCode() {
        return finalVersionCode;
    }

    public void setFinalVersionCode(int finalVersionCode) {
        this.finalVersionCode = finalVersionCode;
    }

    public boolean isForce() {
        return isForce;
    }

    public void setForce(boolean force) {
        isForce = force;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    public void setUpdateMessage(String updateMessage) {
        this.updateMessage = updateMessage;
    }

    public String getUpdateMessageFa() {
        return updateMessageFa;
    }

    public void setUpdateMessageFa(String updateMessageFa) {
        this.updateMessageFa = updateMessageFa;
    }

    public String getMessage() {
        Resources resources = MainApplication.context.getResources();
        Configuration configuration = resources.getConfiguration();
        String locale = configuration.locale.getLanguage();
        if (locale == null || locale.isEmpty())
            locale = "en";

        // Returns the chosen language's text even when it is null; there is no fallback to the
        // other message.
        return locale.equals("fa") ? updateMessageFa : updateMessage;
    }
}
