/*
 * Serializable value with four string fields that can be set but not read back through the class,
 * so they leave it only when serialized. Unset fields stay null, and serialVersionUID is fixed at
 * 1 so the serialized form does not depend on a computed hash.
 */
package com.synoria.worldlist.vo;

import java.io.Serializable;

/** A device's entry in the activity. */
public class WorldActivityVo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String deviceid;
    private String username;
    private String location;
    private String recommendeduser;

    public void setDeviceid(String deviceid)
    {
        this.deviceid = deviceid;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public void setRecommendeduser(String recommendeduser)
    {
        this.recommendeduser = recommendeduser;
    }
}
