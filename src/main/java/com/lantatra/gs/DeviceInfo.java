/*
 * Plain holder for device details that SGNMobile.getDeviceInfo fills in field by field.
 */
package com.lantatra.gs;

/**
 * Information about current device
 */
public class DeviceInfo {
    public String os, osVersion, packageName, androidId, deviceId, macAddress, deviceFamily, deviceModel;
    public String deviceToken;
    public String idfa;
    public boolean idfaIsEnabled;
}
