/*
 * Receives the cloud's reply after an associated device is marked as registered, and completes the
 * registration result. With no error it reports SUCCESS_DEVICE_ASSOCIATED with the location and
 * group IDs held by the parent listener. It then asks the device service for the account's devices
 * using the current authentication key. With an error it reports
 * FAILURE_CLOUD_CONFIRMATION_FAILED. The list and single-device overloads behave the same way and
 * differ only in the callback class they pass.
 */
package com.qualeno.core.entity;

import com.qualeno.core.cloud.CloudDeviceDetails;
import com.qualeno.core.cloud.CloudDeviceRegistrationService;
import com.qualeno.core.cloud.CloudError;

import java.util.List;

class DeviceManager$3$1 implements CloudDeviceRegistrationService.DeviceCloudDetailsResponseHandler {
   final DeviceManager$3 parent;

   DeviceManager$3$1(DeviceManager$3 parent) {
      this.parent = parent;
   }

   @Override
   public void onComplete(List<CloudDeviceDetails> list, CloudError cloudError) {
      if(cloudError == null) {
         // Success is reported before the device list is requested, so the caller does not wait on
         // that second request.
         this.parent.resultObject.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.SUCCESS_DEVICE_ASSOCIATED, this.parent.locationID, this.parent.groupID));
         this.parent.deviceManager.mDeviceService.getDevices(this.parent.deviceManager.mClient.getAuthenticationManager().getAuthenticationKey(), new DeviceManager$3$1$1(this));
      } else {
         this.parent.resultObject.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.FAILURE_CLOUD_CONFIRMATION_FAILED));
      }

   }

   @Override
   public void onComplete(CloudDeviceDetails cloudDeviceDetails, CloudError cloudError) {
      if(cloudError == null) {
         this.parent.resultObject.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.SUCCESS_DEVICE_ASSOCIATED, this.parent.locationID, this.parent.groupID));
         this.parent.deviceManager.mDeviceService.getDevices(this.parent.deviceManager.mClient.getAuthenticationManager().getAuthenticationKey(), new DeviceManager$3$1$2(this));
      } else {
         this.parent.resultObject.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.FAILURE_CLOUD_CONFIRMATION_FAILED));
      }

   }
}
