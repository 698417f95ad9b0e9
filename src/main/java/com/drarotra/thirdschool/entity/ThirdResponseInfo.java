/*
 * Wraps another app's sign-in reply in one data object holding two Strings, zt and msg. A reply
 * without data leaves getData() null, so check it before reading zt.
 */
package com.drarotra.thirdschool.entity;

/**
 * 其他应用签到的返回
 */
public class ThirdResponseInfo {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {

        private String zt;
        private String msg;

        public String getZt() {
            return zt;
        }

        public void setZt(String zt) {
            this.zt = zt;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }
}
