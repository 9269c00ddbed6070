/*
 * A start and end pair kept as plain strings; within this class only toString reads them.
 */
package com.pelvevan.sdk.jsonrpc.items;

public class DateRangeItem {

    private String start;
    private String end;

    @Override
    public String toString() {
        return "DateRangeItem{" +
                "start='" + start + '\'' +
                ", end='" + end + '\'' +
                '}';
    }

}
