/*
 * Describes one rich-media banner, filled in by Gson from JSON where the bundleId key fills
 * packageName, and locates its cached image files. getFileName and getTempFileName build cache
 * names from a banner id and orientation, and imagesExists checks the SDK cache directory for
 * those names using the banner's own extension and orientation.
 */
package com.pelvevan.sdk.jsonrpc.items;

import com.pelvevan.sdk.general.PelveVanSdk;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.net.URL;

public class AMRichmediaBanner {

    private int priority;
    private int bannerType;
    private int bannerContentId;
    private boolean showOnce;
    private String hyperlink;
    @SerializedName("bundleId")
    private String packageName;
    private URL redirectUrl;
    private DateRangeItem dateRange;
    /**
     * Kept as a raw JsonElement, so its shape is left to whoever reads it.
     */
    private JsonElement timeToShow;
    private ContentUrlItem contentUrl;
    private String language;
    private String orientation;
    private String extension;

    public int getBannerContentId() {
        return bannerContentId;
    }

    public int getBannerType() {
        return bannerType;
    }

    public ContentUrlItem getContentUrl() {
        return contentUrl;
    }

    public DateRangeItem getDateRange() {
        return dateRange;
    }

    public String getExtension() {
        return extension;
    }

    public String getHyperlink() {
        return hyperlink;
    }

    public String getLanguage() {
        return language;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPriority() {
        return priority;
    }

    public URL getRedirectUrl() {
        return redirectUrl;
    }

    public JsonElement getTimeToShow() {
        return timeToShow;
    }

    /**
     * Joins the parts with an underscore before the dot: (42, "portrait", "png") gives
     * 42_portrait_.png.
     */
    public static String getFileName(int bannerContentId, String orientation, String extension) {
        return bannerContentId + "_" + orientation + "_." + extension;
    }

    public static String getTempExtension() {
        return "tmp";
    }

    /**
     * Same pattern with the tmp extension, e.g. 42_landscape_.tmp, so it never matches the final
     * name imagesExists looks for.
     */
    public static String getTempFileName(int bannerContentId, String orientation) {
        return AMRichmediaBanner.getFileName(bannerContentId, orientation, AMRichmediaBanner.getTempExtension());
    }

    /**
     * Both orientation files are needed unless orientation is portrait or landscape in any letter
     * case, in which case only that file counts. orientation must be non-null or equalsIgnoreCase
     * throws; a null extension yields names ending in .null.
     */
    public boolean imagesExists() {
        boolean fileExist1 = false;
        boolean fileExist2 = false;

        String directory = PelveVanSdk.getCacheDirectory();
        File file1 = new File(directory, getFileName(bannerContentId, "portrait", getExtension()));
        if (file1.exists() && file1.isFile()) {
            fileExist1 = true;
        }

        File file2 = new File(directory, getFileName(bannerContentId, "landscape", getExtension()));
        if (file2.exists() && file2.isFile()) {
            fileExist2 = true;
        }

        boolean result = fileExist1 && fileExist2;
        if (getOrientation().equalsIgnoreCase("portrait")) {
            result = fileExist1;
        } else if (getOrientation().equalsIgnoreCase("landscape")) {
            result = fileExist2;
        }

        return result;
    }

    public boolean isShowOnce() {
        return showOnce;
    }

    /**
     * Lets the caller replace the parsed extension, which the file names and imagesExists read.
     */
    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    @Override
    public String toString() {
        return "AMRichmediaBanner{" +
                "priority=" + priority +
                ", bannerType=" + bannerType +
                ", bannerContentId=" + bannerContentId +
                ", showOnce=" + showOnce +
                ", hyperlink='" + hyperlink + '\'' +
                ", packageName='" + packageName + '\'' +
                ", redirectUrl=" + redirectUrl +
                ", dateRange=" + dateRange +
                ", timeToShow=" + timeToShow +
                ", contentUrl=" + contentUrl +
                ", language='" + language + '\'' +
                ", orientation='" + orientation + '\'' +
                ", extension='" + extension + '\'' +
                '}';
    }

}
