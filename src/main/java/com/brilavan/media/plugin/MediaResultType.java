package com.brilavan.media.plugin;

/**
 * 返回类型: which key carries a picked image in the result, read from the web's resultType option.
 */
public enum MediaResultType {
    /**
     * The tests match these names without regard to case; an unknown name gets a dataUrl, and no
     * option gets none of the three keys.
     */
    BASE64,
    URI,
    DATAURL
}
