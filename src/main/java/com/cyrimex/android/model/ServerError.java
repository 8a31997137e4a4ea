/*
 * Holds the four fields Gson reads from an error body: a class name, a dialog message, a
 * description and a structured form message. Any of them is null when its key is absent.
 */
package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Error payload from the server.
 */
public class ServerError {

    /**
     * Kept as a raw string; nothing here maps it to a type.
     */
    @SerializedName("error_class")
    @Expose
    private String errorClass;
    @SerializedName("error_dialog_msg")
    @Expose
    private String errorDialogMsg;
    @SerializedName("error_description")
    @Expose
    private String errorDescription;
    /**
     * Nested object typed as ErrorFormMsg, unlike the other three fields, which are plain strings.
     */
    @SerializedName("error_form_msg")
    @Expose
    private ErrorFormMsg errorFormMsg;

    public ErrorFormMsg getErrorFormMsg() { return errorFormMsg; }

    public void setErrorFormMsg(ErrorFormMsg errorFormMsg) { this.errorFormMsg = errorFormMsg; }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getErrorDialogMsg() {
        return errorDialogMsg;
    }

    public void setErrorDialogMsg(String errorDialogMsg) { this.errorDialogMsg = errorDialogMsg; }

    public String getErrorClass() { return errorClass; }

    public void setErrorClass(String errorClass) { this.errorClass = errorClass; }

}
