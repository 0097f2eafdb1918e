/*
 * Base callback for a response: subclasses must handle JSON results and errors, while binary file
 * delivery is optional and ignored by default.
 */
package kr.co.ixrerel.fitrainer.api;

import org.json.JSONObject;

public abstract class ResponseCallback {
    public abstract void onDataReceived(JSONObject response);
    public void onBinaryDataReceived(String filePath){}
    public abstract void onError(int errorCode, String errorMsg);
}
