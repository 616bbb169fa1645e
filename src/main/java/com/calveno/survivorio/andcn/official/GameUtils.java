/*
 * Builds JSON text messages and delivers them to Unity, and routes log output to Android's log
 * under one shared tag. SendToUnityJsonMessage puts a method name, a param and optional key/value
 * pairs into one JSONObject, then passes the string to SendMessageToUnity, which hands it to a
 * Unity object named "UnityMessage". The static helpers keep no state between calls.
 */
package com.calveno.survivorio.andcn.official;

import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameUtils {
    public static final String TAG = "ZKIO";

    public static void init(Context app, String gameId, String channelName) {
        Log.d(TAG, "app oncreate::" + channelName);

    }

    /**
     * Uses the key "params", while SendToUnityJsonMessage writes "param", so the two produce
     * differently shaped objects. On a JSONException it returns an empty string instead of
     * throwing.
     */
    public static String getJsonMessage(String method, String params) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("method", method);
            jsonObj.put("params", params);
            return jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void SendMessageToUnity(String jsonObj)
    {
        // UnitySendMessage calls the "OnMessage" method on the Unity object named "UnityMessage"
        // and passes the string as its single argument.
        UnityPlayer.UnitySendMessage("UnityMessage", "OnMessage", jsonObj);
    }

    /**
     * Joins elements with separator s. Elements must be non-null because toString is called on
     * each. The separator is only added once the builder holds text, so with ["", "b"] and "," the
     * result is "b", not ",b".
     */
    private String getStringFromArray(Object[] a, String s) {
        StringBuilder sb = new StringBuilder();

        for (Object o : a) {
            if (sb.length() > 0) {
                sb.append(s);
            }

            sb.append(o.toString());
        }
        return sb.toString();
    }

    /**
     * Every int prints at least one character, so a separator always falls between neighbours. For
     * example, [1, 2, 3] with "-" gives "1-2-3", and an empty array gives "".
     */
    private String getStringFromArray(int[] a, String s) {
        StringBuilder sb = new StringBuilder();

        for (int o : a) {
            if (sb.length() > 0) {
                sb.append(s);
            }

            sb.append(o);
        }
        return sb.toString();
    }

    private void initSDK() {

    }

    public void logEvent(String eventId, String params) {

    }

    /**
     * Returns the supplied value unchanged, whatever the key.
     */
    public String getConfigVersion(String key, String value) {
        return value;
    }

    public void setCustomHeader(int level, int sceneId, int sceneLevel) {
    }
    /**
     * Copies the top-level keys of a JSON object into a HashMap, keeping nested values as their
     * org.json types. Null, empty or unparsable input yields an empty map.
     */
    private Map<String, Object> jsonStringToMap(String jsonString) {
        Map<String, Object> parametersMap = new HashMap<>();

        if (jsonString != null && jsonString.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                // 遍历JSONObject的keys
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = jsonObject.get(key);
                    parametersMap.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return parametersMap;
    }

    /**
     * otherParams is read as key/value pairs and must have an even length. An odd count makes
     * otherParams[i + 1] run past the array, and that exception is not caught here. For example,
     * ("OnInitFailed", "Failed", "errorCode", "5", "errorMsg", "x") sends
     * {"method":"OnInitFailed","param":"Failed","errorCode":"5","errorMsg":"x"}.
     */
    public static void SendToUnityJsonMessage(String method, String param, String... otherParams) {
        try
        {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("method", method);
            jsonObj.put("param", param);

            // 添加其他参数（如 errorCode 和 errorMsg）
            for (int i = 0; i < otherParams.length; i += 2) {
                jsonObj.put(otherParams[i], otherParams[i + 1]);
            }

            SendMessageToUnity(jsonObj.toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // Unity still receives a message, an empty string, so the receiver gets a call even
            // when building the JSON fails.
            SendMessageToUnity("");
        }
    }

    public static void Log(String message) {
        Log.d(TAG, message);
    }

    public static void LogError(String message, Exception ex) {
        // A null exception logs only the message text, with no stack trace.
        if (ex == null)
            Log.e(TAG, message);
        else
            Log.e(TAG, message, ex);
    }
}
