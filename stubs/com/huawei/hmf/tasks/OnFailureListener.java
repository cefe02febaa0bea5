/* Stand-in for com.huawei.hmf.tasks.OnFailureListener, written from the app's calls. */
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
