/*
 * Sends vo to url through Utils.requestUrl and turns an empty answer into the text "fail", so an
 * empty body and a failed request look the same to callers.
 */
package com.synoria.worldlist;

import com.synoria.Utils;

/**
 * Posts a value object to the web service and returns the answer.
 */
public class ServerConnection
{
    /**
     * @return the answer's body, or "fail" when the request failed
     */
    public static String connect(String url, Object vo)
    {
        String result = Utils.requestUrl(url, vo);
        return result.length() == 0 ? "fail" : result;
    }
}
