/*
 * Holds one resource as a MIME type plus raw bytes, and guesses a type from a URL's ending;
 * JsBindManager turns a found Content into a UTF-8 web response.
 */
package com.lorrelix.sdk.ad.js;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Content {
    private String mMimetype;
    private byte[] mContent;

    public Content(String mimetype, byte[] content) {
        this.mMimetype = mimetype;
        this.mContent = content;
    }

    public String getMimetype() {
        return mMimetype;
    }

    public byte[] getContent() {
        return mContent;
    }

    /**
     * Each call opens a fresh stream over the same array, so every response reads from the start.
     */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(mContent);
    }

    public static String guessMimeType(String url){
        final String MIME_HTML = "text/html";
        final String MIME_JS = "application/javascript";
        final String MIME_CSS = "text/css";
        final String MIME_DEFAULT = "";

        if (url == null){
            return MIME_DEFAULT;
        }
        // Lower-casing first makes "INDEX.HTML" match ".html"; null or any other ending gives
        // MIME_DEFAULT.
        url = url.toLowerCase();
        if (url.endsWith(".html")){
            return MIME_HTML;
        }else if(url.endsWith(".js")){
            return MIME_JS;
        }else if(url.endsWith(".css")){
            return MIME_CSS;
        }
        return MIME_DEFAULT;
    }
}
