/*
 * Filled by startDownload or fetchDownloadInfo and consumed by DownloadHandler.download.
 */
package ixnotec.best.browser.util;

/**
 * A download request: the address and what the server or page said about the file.
 */
public class DownloadRequest {
    public String url;
    public String mimeType;
    public String userAgent;
    public String contentDisposition;
    public long contentLength;
}
