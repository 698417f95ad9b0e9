/*
 * Reply to a file upload: one data object carrying the stored file's name and path as Strings.
 * Wrapper and inner fields are plain mutable beans and stay null when the reply omits them.
 */
package com.drarotra.thirdschool.modules.ui;

/**
 * 文件上传的返回
 */
public class AvatarEntity {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {

        private String fileName;
        private String filePath;

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
    }
}
