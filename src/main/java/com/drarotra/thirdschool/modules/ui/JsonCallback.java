/*
 * Turns an OkGo response body into T with fastjson, reading T from the subclass's generic
 * superclass at run time.
 */
package com.drarotra.thirdschool.modules.ui;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.callback.AbsCallback;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 将返回的 JSON 转为子类声明的实体类型
 */
public abstract class JsonCallback<T> extends AbsCallback<T> {

    @Override
    public T convertResponse(okhttp3.Response response) throws Throwable {
        // Needs a subclass that fixes T, e.g. new JsonCallback<ResponseInfo>() {...}; a raw
        // subclass has no ParameterizedType here and the cast fails.
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        return JSON.parseObject(response.body().string(), type);
    }
}
