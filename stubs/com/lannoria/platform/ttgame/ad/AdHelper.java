/*
 * Stand-in for the ad service, which is not rebuilt here: it offers no ad.
 */
package com.lannoria.platform.ttgame.ad;

public class AdHelper {
    public static void bonusAdEntry() {
    }
}
