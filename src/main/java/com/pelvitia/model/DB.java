/*
 * Holds four public string fields, file, url, download and signature, all set together by the
 * single constructor.
 */
package com.pelvitia.model;

public class DB {
    public String file;
    public String url;
    public String download;
    public String signature;

    public DB(String file, String url, String download, String signature) {
        this.file = file;
        this.url = url;
        this.download = download;
        this.signature = signature;
    }
}
