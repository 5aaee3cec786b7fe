/*
 * Stand-in for the ad service's AdRequest (the real service is not rebuilt here): a plain request
 * that AdView.loadAd takes and keeps.
 */
package com.google.ads;

public class AdRequest {
}
