/*
 * Two-String bean, url and pc, for another app's sign-in QR; both stay null until set.
 */
package com.drarotra.thirdschool.entity;

/**
 * 其他应用签到二维码的内容
 */
public class ThirdQrData {

    private String url;
    private String pc;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPc() {
        return pc;
    }

    public void setPc(String pc) {
        this.pc = pc;
    }
}
