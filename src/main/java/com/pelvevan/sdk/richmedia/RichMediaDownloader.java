/*
 * Downloads rich media banner images into the SDK cache directory one at a time, scales each to
 * the device screen and stores it under its final name. The download method turns each banner into
 * one or two queue entries, one per orientation, and startDownload takes the head of the shared
 * queue while the isDownloading flag keeps a second task from starting. Each BitmapDownloaderTask
 * fetches into a temp file, re-encodes it with a sample size from calculateInSampleSize, then
 * renames it. Its listener removes the head entry and calls startDownload again until the queue is
 * empty.
 */
package com.pelvevan.sdk.richmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.general.AMUtils;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.jsonrpc.items.AMRichmediaBanner;
import com.pelvevan.sdk.jsonrpc.items.ContentUrlItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Lazily created singleton, so every caller shares one queue and one download flag.
 */
public class RichMediaDownloader {
    private static final String TAG = "AM_RichMediaDownloader";
    private static RichMediaDownloader instance;

    /**
     * Pending entries in arrival order; the head stays in the list while its task runs and is
     * removed only when it finishes or is skipped.
     */
    private List<DownloadItem> queue = new ArrayList<>();
    /**
     * True while a task for the queue head is running; startDownload leaves the queue alone while
     * it is set.
     */
    private boolean isDownloading;


    private RichMediaDownloader() {
    }

    /**
     * Returns a power of two for BitmapFactory.Options.inSampleSize, using the bounds already read
     * into options. For example, a 4320x7680 image with reqWidth 1080 and reqHeight 1920 has
     * halves 2160 and 3840: the step to 2 passes because 3840 > 1920 and 2160 > 1080, then 1920 >
     * 1920 fails, so it returns 2 and decodes at 2160x3840.
     */
    private int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image no larger than the request on either side keeps a sample size of 1 and is never
        // scaled up.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        AMLogger.d(TAG, "height: " + height + " width: " + width + " inSampleSize: " + inSampleSize);
        return inSampleSize;
    }

    /**
     * Appends to the temp file when the server answers the Range with 206, so an interrupted
     * transfer can resume; a whole reply starts the file anew. Any exception returns false
     * and leaves the partial bytes on disk for the next attempt.
     */
    private boolean downloadTempFile(String path, int bannerId, String orientation) {
        boolean isDownloadFile = false;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");

            String fileName = AMRichmediaBanner.getTempFileName(bannerId, orientation);
            File f = new File(PelveVanSdk.getCacheDirectory(), fileName);
            // The Range header asks only for bytes past what the temp file already holds, so a
            // resume continues from its current length.
            if (f.exists()) {
                conn.setRequestProperty("Range", "bytes=" + f.length() + "-");
            }

            // A 416 reply is counted as success without reading a body, so the temp file already
            // on disk goes on to resizing.
            if (conn.getResponseCode() == 416) {
                AMLogger.i(TAG, "Requested Range Not Satisfiable");
                isDownloadFile = true;
            } else {
                InputStream is = conn.getInputStream();

                // Append mode only when the server answers 206; any other reply overwrites the
                // temp file from its start.
                FileOutputStream fos = new FileOutputStream(f, conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL);
                byte data[] = new byte[1024];
                int count;
                while ((count = is.read(data)) != -1) {
                    fos.write(data, 0, count);
                }
                fos.flush();
                fos.close();
                is.close();
                isDownloadFile = true;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isDownloadFile;
    }

    /**
     * Creates the instance on first call and returns the same one afterwards.
     */
    public static RichMediaDownloader getInstance() {
        if (instance == null) {
            instance = new RichMediaDownloader();
        }
        return instance;
    }

    /**
     * Checks the final, non-temp file. A file that is present but fails verifyImage is deleted and
     * reported as missing, so the entry is downloaded again.
     */
    private boolean isExists(DownloadItem downloadItem) {
        boolean isExists = false;
        String fileName = AMRichmediaBanner.getFileName(downloadItem.getBannerId(),
                downloadItem.getOrientation(),
                downloadItem.getExtension());
        File f = new File(PelveVanSdk.getCacheDirectory(), fileName);
        if (f.exists() && f.isFile()) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
            isExists = verifyImage(f, opts.outWidth, opts.outHeight);
            if (!isExists) {
                boolean delFile = f.delete();
                AMLogger.e(TAG, "delete file: " + delFile + " in isExists() method");
            }
        }
        return isExists;
    }

    private boolean renameFile(File from, File to) {
        boolean result = from.renameTo(to);
        AMLogger.d(TAG, "renameFile from: " + from + " to newFile: " + to + " with " + result);
        return result;
    }

    /**
     * Decodes the temp file at the sample size for the screen size from AMUtils and writes it back
     * under the same temp name in the banner's format. The bounds are read first, with
     * inJustDecodeBounds set, so the sample size can be chosen before any pixels are decoded.
     */
    private boolean resizeImage(int bannerId, String orientation, String extension) {
        boolean result = false;
        String fileName = AMRichmediaBanner.getTempFileName(bannerId, orientation);
        File imageFile = new File(PelveVanSdk.getCacheDirectory(), fileName);
        if (imageFile.exists() && imageFile.isFile()) {
            Point size = AMUtils.getInstance().getSize();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opts);
            opts.inSampleSize = calculateInSampleSize(opts, size.x, size.y);
            // Must be cleared before the real decode, or decodeFile would return only bounds and
            // no bitmap.
            opts.inJustDecodeBounds = false;

            if (verifyImage(imageFile, opts.outWidth, opts.outHeight)) {
                Bitmap newBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opts);
                boolean delFile = imageFile.delete();
                AMLogger.d(TAG, "delete tmp file: " + fileName + " " + delFile);
                result = writeFile(newBitmap, new File(PelveVanSdk.getCacheDirectory(), fileName), extension);
            } else {
                // Deleting an image that fails verification means the next attempt requests the
                // whole file instead of resuming the bad bytes.
                boolean isDel = imageFile.delete();
                AMLogger.e(TAG, "Don't verify image from path: " + imageFile);
                AMLogger.e(TAG, "Delete file: " + isDel + " in resizeImage() method");
            }
        }
        return result;
    }

    /**
     * Starts at most one task, for the queue head. It is re-entered from the task listener and
     * from the skip branch below, so the queue drains one entry after another until it is empty.
     */
    private void startDownload() {
        if (queue != null && queue.size() > 0) {
            if (isDownloading) {
                AMLogger.d(TAG, "Now is downloading file. Add images to queue");
            } else {
                isDownloading = true;
                DownloadItem downloadItem = queue.get(0);
                int bannerId = downloadItem.getBannerId();
                String contentUrl = downloadItem.getContentUrl();
                String orientation = downloadItem.getOrientation();

                // Entries with no URL, or whose final file already verifies, are not downloaded.
                if (contentUrl != null && !isExists(downloadItem)) {
                    AMLogger.d(TAG, "start download for bannerId: " + downloadItem);
                    BitmapDownloaderTask task = new BitmapDownloaderTask();
                    task.setBitMapDownloaderListener(new BitMapDownloaderListener() {
                        @Override
                        public void finish(boolean isDownloadSuccess) {
                            // Removing index 0 drops the very entry this task was started with,
                            // because the head is never removed while a task runs and new entries
                            // are only appended.
                            DownloadItem item = queue.remove(0);
                            int bannerId = item.getBannerId();
                            String orientation = item.getOrientation();
                            if (isDownloadSuccess) {
                                AMLogger.d(TAG, "finish download for bannerId: " + bannerId + " " + orientation);
                            } else {
                                AMLogger.e(TAG, "error download for bannerId: " + bannerId + " " + orientation);
                            }
                            // The flag must be cleared before the recursive call, or startDownload
                            // would see a download in progress and stop the chain.
                            isDownloading = false;

                            /*
                             * Check whether there are objects for download
                             * */
                            startDownload();
                        }
                    });
                    task.execute(downloadItem);
                } else {
                    // Skipped entries are removed at once and the next entry is tried straight
                    // away, on the same thread.
                    AMLogger.d(TAG, "finish download for bannerId: " + bannerId + " " + orientation);
                    queue.remove(0);
                    isDownloading = false;
                    startDownload();
                }
            }
        } else {
            AMLogger.d(TAG, "Finish download banners");
        }
    }

    /**
     * Decodes the whole file and succeeds only if a bitmap comes back with a known config and the
     * given width and height are both positive. For example, bounds of 0x0 fail even if decoding
     * works.
     */
    private boolean verifyImage(File file, int width, int height) {
        boolean result = false;
        Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (image == null) {
            AMLogger.e(TAG, "Bitmap from file is null");
        } else {
            Bitmap.Config config = image.getConfig();
            if (width > 0 && height > 0 && config != null) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the result of Bitmap.compress at quality 100. A failure to open the stream, or a
     * null extension, is caught and returns false, and the stream is closed in every case.
     */
    private boolean writeFile(Bitmap newBitmap, File file, String extension) {
        boolean written = false;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Only "png", in any case, gives PNG; every other extension is written as JPEG.
            Bitmap.CompressFormat format = (extension.equalsIgnoreCase("png")) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            written = newBitmap.compress(format, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (Exception ex) {
            }
        }
        return written;
    }

    /**
     * Queues the images for each banner and then starts processing. Banners that are null or have
     * no content URL item are logged and skipped.
     */
    public void download(List<AMRichmediaBanner> data) {
        for (AMRichmediaBanner banner : data) {
            if (banner == null || banner.getContentUrl() == null){
                AMLogger.e(TAG, "banner or getContentUrl is null");
                continue;
            }

            int bannerContentId = banner.getBannerContentId();
            ContentUrlItem contentUrlItem = banner.getContentUrl();
            String portraitLink = contentUrlItem.getPortrait();
            String landscapeLink = contentUrlItem.getLandscape();
            String extension = banner.getExtension();
            String orientation = banner.getOrientation();

            // The banner's orientation picks which link to queue; a value other than portrait or
            // landscape queues both, portrait first.
            if (orientation.equalsIgnoreCase("portrait")) {
                queue.add(new DownloadItem(bannerContentId, portraitLink, "portrait", extension));
            } else if (orientation.equalsIgnoreCase("landscape")) {
                queue.add(new DownloadItem(bannerContentId, landscapeLink, "landscape", extension));
            } else {
                queue.add(new DownloadItem(bannerContentId, portraitLink, "portrait", extension));
                queue.add(new DownloadItem(bannerContentId, landscapeLink, "landscape", extension));
            }
        }
        startDownload();
    }

    /**
     * One queued image, identified by banner id and orientation, which together with the extension
     * give both its temp and final file names.
     */
    private class DownloadItem {
        private int bannerId;
        private String contentUrl;
        private String orientation;
        private String extension;

        DownloadItem(int bannerId, String contentUrl, String orientation, String extension) {
            this.bannerId = bannerId;
            this.contentUrl = contentUrl;
            this.orientation = orientation;
            this.extension = extension;
        }

        public int getBannerId() {
            return bannerId;
        }

        public String getContentUrl() {
            return contentUrl;
        }

        public String getExtension() {
            return extension;
        }

        public String getOrientation() {
            return orientation;
        }

        @Override
        public String toString() {
            return "DownloadItem{" +
                    "bannerId='" + bannerId + '\'' +
                    ", contentUrl='" + contentUrl + '\'' +
                    ", orientation='" + orientation + '\'' +
                    ", extension='" + extension + '\'' +
                    '}';
        }
    }

    /**
     * Runs download, resize and rename off the main thread; onPostExecute passes the result back
     * through the listener on the main thread.
     */
    private class BitmapDownloaderTask extends AsyncTask<DownloadItem, Void, Boolean> {

        BitMapDownloaderListener bitMapDownloaderListener;
        String url;
        int bannerId;
        String orientation;
        String extension;

        @Override
        protected Boolean doInBackground(DownloadItem... params) {
            boolean isDownloadFile = false;

            DownloadItem downloadItem = params[0];
            url = downloadItem.getContentUrl();
            bannerId = downloadItem.getBannerId();
            orientation = downloadItem.getOrientation();
            extension = downloadItem.getExtension();

            // Each step runs only if the one before succeeded. A failed download leaves the
            // partial temp file for a resumed request later.
            if (downloadTempFile(url, bannerId, orientation)) {
                isDownloadFile = true;
            }
            if (isDownloadFile) {
                isDownloadFile = resizeImage(bannerId, orientation, extension);
            }
            if (isDownloadFile) {
                String fileName = AMRichmediaBanner.getFileName(bannerId, orientation, extension);
                String tempFileName = AMRichmediaBanner.getTempFileName(bannerId, orientation);

                String directory = PelveVanSdk.getCacheDirectory();
                File newFile = new File(directory, fileName);
                File tmpFile = new File(directory, tempFileName);
                // The rename moves the resized temp file to the name that isExists checks, so an
                // entry counts as present only after all three steps pass.
                isDownloadFile = renameFile(tmpFile, newFile);
            }
            return isDownloadFile;
        }

        @Override
        protected void onPostExecute(Boolean isDownloadSuccess) {
            if (bitMapDownloaderListener != null) {
                bitMapDownloaderListener.finish(isDownloadSuccess);
            }
        }

        public void setBitMapDownloaderListener(BitMapDownloaderListener bitMapDownloaderListener) {
            this.bitMapDownloaderListener = bitMapDownloaderListener;
        }
    }

    /**
     * Callback the downloader uses to learn that a task has ended, with true only when the image
     * was fetched, resized and renamed.
     */
    interface BitMapDownloaderListener {
        void finish(boolean isDownloadSuccess);
    }
}
