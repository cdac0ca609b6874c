/*
 * Callback passed with the device-list request that follows a confirmed list-form registration
 * reply. Its handler body is empty, so the returned states and any error are discarded.
 */
package com.qualeno.core.entity;

import com.qualeno.core.cloud.CloudDeviceService;
import com.qualeno.core.cloud.CloudError;

import java.util.List;

class DeviceManager$3$1$1 implements CloudDeviceService.CloudDeviceStateCallback {
   final DeviceManager$3$1 parent;

   DeviceManager$3$1$1(DeviceManager$3$1 parent) {
      this.parent = parent;
   }

   @Override
   public void onCloudDeviceStatesRequestCompleted(List<CloudDeviceService.CloudDeviceInfo> cloudDeviceInfos, CloudError cloudError) {
   }
}
