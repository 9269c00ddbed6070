package com.pelvevan.sdk.jsonrpc.responses;

import com.pelvevan.sdk.jsonrpc.items.AMRichmediaBanner;

import java.util.List;

/**
 * Result of "richmedia.getBanners": the banners and the script that chooses one of them.
 */
public class GetBannersResponse {

    private List<AMRichmediaBanner> banners;
    private String func;

    public List<AMRichmediaBanner> getBanners() {
        return banners;
    }

    public String getFunc() {
        return func;
    }
}
