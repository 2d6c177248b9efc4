/*
 * One parsed ad place: its placeid and its name and parameter pairs.
 */
package com.telbenex.launcher.theme.ad;

import java.util.List;

public class AdPlace {
    public static class AdInfo {
        public String name;
        public String parameter;
    }

    public int placeId;
    public List<AdInfo> infos;
}
