/* Stand-in for com.huawei.hmf.tasks.OnCompleteListener, written from the app's calls. */
package com.huawei.hmf.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
