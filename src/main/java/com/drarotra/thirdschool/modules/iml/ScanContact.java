/*
 * Three view callbacks for the scan sign-in screen: progress, normal, and error with a message.
 */
package com.drarotra.thirdschool.modules.iml;

/**
 * 扫码签到页面的状态
 */
public interface ScanContact {

    interface View {

        void showProgressView();

        void showNormalView();

        void showErrorView(String msg);
    }
}
