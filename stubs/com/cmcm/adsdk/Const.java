// Stand-in for the CM ad SDK (com.cmcm.adsdk): its constants.
package com.cmcm.adsdk;

public class Const {

    public enum Event {
        CLICKED
    }
}
