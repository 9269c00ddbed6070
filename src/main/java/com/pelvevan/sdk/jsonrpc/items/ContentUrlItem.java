/*
 * Holds a banner's portrait and landscape content URL strings, filled in by Gson, with a readable
 * toString.
 */
package com.pelvevan.sdk.jsonrpc.items;

public class ContentUrlItem {

    private String portrait;
    private String landscape;

    public String getLandscape() {
        return landscape;
    }

    public String getPortrait() {
        return portrait;
    }

    @Override
    public String toString() {
        return "ContentUrlItem{" +
                "portrait='" + portrait + '\'' +
                ", landscape='" + landscape + '\'' +
                '}';
    }

}
