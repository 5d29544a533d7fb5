/* A series or a podcast with its episodes. */
package com.zalvarex.iptv.model;

import java.util.ArrayList;
import java.util.List;

public class Show {
    public String id;
    public String sourceId;
    public String name;
    public String cover;
    public String plot;
    public List<Episode> episodes = new ArrayList<>();
}
