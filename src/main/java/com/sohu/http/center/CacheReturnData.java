package com.sohu.http.center;

/**
 * 缓存读取结果：是否成功、缓存的数据，以及数据是否为未解析的原始数据
 */
public class CacheReturnData {
    private boolean success;

    private Object data;

    /**
     * true: data is a raw NetworkResponseEx that must be parsed again; false: data is already
     * parsed and is delivered as it is.
     */
    private boolean originalData = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isOriginalData() {
        return originalData;
    }

    public void setOriginalData(boolean originalData) {
        this.originalData = originalData;
    }
}
