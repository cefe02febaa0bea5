/* Stand-in for com.huawei.hmf.tasks.OnSuccessListener, written from the app's calls. */
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
