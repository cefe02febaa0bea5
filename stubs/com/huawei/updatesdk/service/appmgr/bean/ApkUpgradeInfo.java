/* Stand-in for com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo (an update's details), written from the app's calls; the stand-in never offers one. */
package com.huawei.updatesdk.service.appmgr.bean;

import java.io.Serializable;

public class ApkUpgradeInfo implements Serializable {
}
