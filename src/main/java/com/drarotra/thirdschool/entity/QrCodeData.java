/*
 * Mutable bean for the sign-in QR content, nested one level. The outer object only wraps a
 * ContentBean, so input without content leaves getContent() null and callers must check it before
 * reading the url, activeId or qrCodeTime.
 */
package com.drarotra.thirdschool.entity;

/**
 * 学校签到二维码的内容
 */
public class QrCodeData {

    private ContentBean content;

    public ContentBean getContent() {
        return content;
    }

    public void setContent(ContentBean content) {
        this.content = content;
    }

    /**
     * Static, so the nested bean can be created without an outer QrCodeData instance.
     */
    public static class ContentBean {

        private String url;
        private String activeId;
        /**
         * A primitive long, so an unset time reads as 0, not null.
         */
        private long qrCodeTime;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getActiveId() {
            return activeId;
        }

        public void setActiveId(String activeId) {
            this.activeId = activeId;
        }

        public long getQrCodeTime() {
            return qrCodeTime;
        }

        public void setQrCodeTime(long qrCodeTime) {
            this.qrCodeTime = qrCodeTime;
        }
    }
}
