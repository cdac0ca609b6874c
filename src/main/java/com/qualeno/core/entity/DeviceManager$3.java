/*
 * Listens to the cloud association manager during one onboarding attempt and continues the
 * registration begun in registerLight. When association succeeds, it sends a WAN set message to
 * the device. It then asks the registration service to mark the device's serial number as
 * registered, and DeviceManager$3$1 handles that confirmation. A failed association completes the
 * result with FAILURE_DEVICE_ASSOCIATION_FAILED.
 */
package com.qualeno.core.entity;

import com.qualeno.core.cloud.CloudAssociationManager;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Wan;
import com.qualeno.core.transport.MessageTransaction;
import com.qualeno.core.util.Log;

import java.util.ArrayList;

class DeviceManager$3 implements CloudAssociationManager.CloudAssociationListener {
   final DeviceManager deviceManager;
   final PendingResult resultObject;
   final LUID locationID;
   final LUID groupID;

   DeviceManager$3(DeviceManager deviceManager, PendingResult resultObject, LUID locationID, LUID groupID) {
      this.deviceManager = deviceManager;
      this.resultObject = resultObject;
      this.locationID = locationID;
      this.groupID = groupID;
   }

   @Override
   public void onDeviceAssociatedSuccessfully(LUID deviceID, String deviceToken, String deviceHost) {
      ArrayList<String> deviceIds = new ArrayList<>();
      deviceIds.add(deviceID.getSerialNumber());

      String userAuthKey = this.deviceManager.mClient.getAuthenticationManager().getAuthenticationKey();

      Wan.Set wanSetPayload = new Wan.Set(true);
      Message message = new Wan.SetMessage(wanSetPayload);
      message.setHeader(deviceID, true);
      // The message is sent without a result callback and is not awaited. Registration continues
      // whether or not the device acknowledges it.
      this.deviceManager.mClient.sendMessageTransaction(MessageTransaction.obtain(message));

      Log.v("Device was associated, Setting as registered - Device: %s", deviceID.toString());

      this.deviceManager.mCloudDeviceRegistrationService.setDevicesRegistered(deviceIds, userAuthKey, new DeviceManager$3$1(this));
   }

   @Override
   public void onDeviceFailedAssociation(LUID deviceID) {
      Log.d("Device Cloud Association Failed!");
      this.resultObject.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.FAILURE_DEVICE_ASSOCIATION_FAILED));
   }
}
