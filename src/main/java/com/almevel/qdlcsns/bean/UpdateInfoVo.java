/*
 * Gson target for the whole update answer: a status string and the list of releases under data.
 */
package com.almevel.qdlcsns.bean;

import java.util.List;

/**
 * Answer of Api/Index/updateVersion, filled by Gson.
 */
public class UpdateInfoVo {

    private String status;
    private List<UpdateInfo> data;

    public String getStatus() {
        return status;
    }

    public List<UpdateInfo> getData() {
        return data;
    }
}
