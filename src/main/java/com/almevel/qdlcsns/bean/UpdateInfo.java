/*
 * Gson fills these private fields by name from one entry of the update answer's data array, and
 * every value stays a string, version and isforce included.
 */
package com.almevel.qdlcsns.bean;

/**
 * One release in UpdateInfoVo's data, filled by Gson.
 */
public class UpdateInfo {

    private String version;
    private String desc;
    private String url;
    private String isforce;
    private String vername;

    public String getVersion() {
        return version;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrl() {
        return url;
    }

    public String getIsforce() {
        return isforce;
    }

    public String getVername() {
        return vername;
    }
}
