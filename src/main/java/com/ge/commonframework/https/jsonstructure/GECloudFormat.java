/*
 * Names one list entry through six text fields set by the constructor, and carries its key and
 * value pairs in data.
 */
package com.ge.commonframework.https.jsonstructure;

import java.util.ArrayList;
import java.util.List;

/**
 * A cloud database list entry, for example kind "db#dbListEntry" under list "drs".
 */
public class GECloudFormat {

    public String kind;
    public String userId;
    public String applianceId;
    public String access;
    public String list;
    public String name;
    /**
     * Starts as an empty list, not null, so pairs can be added right after construction.
     */
    public List<GECloudData> data = new ArrayList<>();

    public GECloudFormat(String kind, String userId, String applianceId, String access, String list, String name) {
        this.kind = kind;
        this.userId = userId;
        this.applianceId = applianceId;
        this.access = access;
        this.list = list;
        this.name = name;
    }
}
