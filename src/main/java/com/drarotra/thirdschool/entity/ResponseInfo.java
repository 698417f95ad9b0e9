/*
 * Bean for the school sign-in reply: an int code that reads 0 when unset, and a message.
 */
package com.drarotra.thirdschool.entity;

/**
 * 学校签到的返回
 */
public class ResponseInfo {

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
