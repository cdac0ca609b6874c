/*
 * Handles the cloud's reply to unregisterLight's deletion request, then deals with the light
 * itself. A cloud error gives FAILURE_CLOUD_FAILED and leaves the light in place. After a
 * successful deletion the light is removed from the client in both branches. A light reachable
 * over the LAN is first sent an owner message and then a location message. The result is SUCCESS
 * only when the device acknowledges both. Otherwise it is FAILURE_LIGHT_FAILED, which also covers
 * a light that is unknown or not reachable over the LAN.
 */
package com.qualeno.core.entity;

import com.qualeno.core.cloud.CloudDeviceRegistrationService;
import com.qualeno.core.cloud.CloudError;
import com.qualeno.core.structle.Device$SetLocation;
import com.qualeno.core.structle.Device$SetLocationMessage;
import com.qualeno.core.structle.Device$SetOwner;
import com.qualeno.core.structle.Device$SetOwnerMessage;
import com.qualeno.core.structle.Message;
import com.qualeno.core.transport.MessageTransaction;
import com.qualeno.core.transport.MessageTransactionResult;
import com.qualeno.core.transport.MessageTransactionResult$TransactionResultType;

class DeviceManager$2 implements CloudDeviceRegistrationService.DeviceDeletedResponseHandler {
   final DeviceManager deviceManager;
   final LUID id;
   final PendingResult result;

   DeviceManager$2(DeviceManager deviceManager, LUID id, PendingResult result) {
      this.deviceManager = deviceManager;
      this.id = id;
      this.result = result;
   }

   @Override
   public void onComplete(CloudError cloudError) {
      if(cloudError == null) {
         Light currentLight = this.deviceManager.mClient.getLight(this.id);
         if(currentLight != null && currentLight.getReachability().isReachableViaLAN()) {
            // The timestamp is milliseconds scaled by 1,000,000, which gives nanoseconds; 1,500 ms
            // becomes 1,500,000,000.
            Device$SetOwner setOwnerPayload = new Device$SetOwner(new byte[16], "", System.currentTimeMillis() * 1000000L);
            Message message = new Device$SetOwnerMessage(setOwnerPayload);
            message.setHeader(currentLight.getID(), true);
            // await blocks this callback until the owner transaction finishes, so the location
            // message is sent only afterwards.
            MessageTransactionResult ownerResult = (MessageTransactionResult)this.deviceManager.mClient.sendMessageTransaction(MessageTransaction.obtain(message, (PendingResult.ResultCallback)null)).await();
            Device$SetLocation setLocationPayload = new Device$SetLocation(new byte[16], "", System.currentTimeMillis() * 1000000L);
            message = new Device$SetLocationMessage(setLocationPayload);
            message.setHeader(currentLight.getID(), true);
            MessageTransactionResult locationResult = (MessageTransactionResult)this.deviceManager.mClient.sendMessageTransaction(MessageTransaction.obtain(message, (PendingResult.ResultCallback)null)).await();
            // The light is removed before the result is reported, whether or not the device
            // acknowledged either message.
            this.deviceManager.mClient.removeLight(this.id);
            if(ownerResult.getTransactionResultType() == MessageTransactionResult$TransactionResultType.SUCCESS_DEVICE_ACKNOWLEDGED && locationResult.getTransactionResultType() == MessageTransactionResult$TransactionResultType.SUCCESS_DEVICE_ACKNOWLEDGED) {
               this.result.onRequestCompleted(new Light.LightUnregisterResult(Light.LightUnregisterResult.ResultType.SUCCESS));
            } else {
               this.result.onRequestCompleted(new Light.LightUnregisterResult(Light.LightUnregisterResult.ResultType.FAILURE_LIGHT_FAILED));
            }
         } else {
            this.deviceManager.mClient.removeLight(this.id);
            this.result.onRequestCompleted(new Light.LightUnregisterResult(Light.LightUnregisterResult.ResultType.FAILURE_LIGHT_FAILED));
         }
      } else {
         this.result.onRequestCompleted(new Light.LightUnregisterResult(Light.LightUnregisterResult.ResultType.FAILURE_CLOUD_FAILED));
      }

   }
}
