/*
 * Reply to a video progress upload: one data object with a String zt and two int ids. The ids are
 * primitives, so an absent id reads as 0 and cannot be told apart from a real zero.
 */
package com.drarotra.thirdschool.entity;

/**
 * 视频播放进度上传的返回
 */
public class VideoEntity {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {

        private String zt;
        private int spbfscbId;
        private int dbspjlbId;

        public String getZt() {
            return zt;
        }

        public void setZt(String zt) {
            this.zt = zt;
        }

        public int getSpbfscbId() {
            return spbfscbId;
        }

        public void setSpbfscbId(int spbfscbId) {
            this.spbfscbId = spbfscbId;
        }

        public int getDbspjlbId() {
            return dbspjlbId;
        }

        public void setDbspjlbId(int dbspjlbId) {
            this.dbspjlbId = dbspjlbId;
        }
    }
}
