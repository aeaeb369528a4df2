/*
 * Mutable holder for one city entry of the list, with plain getters and setters and no validation.
 * The string fields stay null and the two int fields stay 0 until set, so an entry that has not
 * been filled reads as city 0 with size 0. Only the first entry is expected to carry the list's
 * version.
 */
package com.synoria.worldlist.cityinfo;

/**
 * One entry of city_list.xml. The version of the list is kept with its first entry.
 */
public class CityListInfo
{
    private String xmlVersion;
    private int cityid;
    private String image;
    private String title;
    private String description;
    private String packageName;
    private int fileInitSize;
    private String imageUrl;

    public String getXmlVersion()
    {
        return xmlVersion;
    }

    public void setXmlVersion(String xmlVersion)
    {
        this.xmlVersion = xmlVersion;
    }

    /**
     * A primitive int, so an unset id reads 0 rather than null.
     */
    public int getCityid()
    {
        return cityid;
    }

    public void setCityid(int cityid)
    {
        this.cityid = cityid;
    }

    public String getImage()
    {
        return image;
    }

    public void setImage(String image)
    {
        this.image = image;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    /** @return the map's size in MB */
    public int getFileInitSize()
    {
        return fileInitSize;
    }

    public void setFileInitSize(int fileInitSize)
    {
        this.fileInitSize = fileInitSize;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }
}
