/*
 * Serializable value with set-only deviceid and type fields. Both stay null until their setters
 * run, and serialVersionUID is fixed at 1 rather than computed from the class.
 */
package com.synoria.worldlist.vo;

import java.io.Serializable;

/** One start of the map list, as reported to the server. */
public class OpenRecordInputVo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String deviceid;
    private String type;

    public void setDeviceid(String deviceid)
    {
        this.deviceid = deviceid;
    }

    public void setType(String type)
    {
        this.type = type;
    }
}
