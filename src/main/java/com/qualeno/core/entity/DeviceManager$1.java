/*
 * Handles the cloud's reply to the device-token request made by registerLight, then drives the
 * rest of registration. A cloud error, or a null or empty token list, completes the shared
 * PendingResult with FAILURE_CLOUD_TOKEN_GENERATION_FAILED. Otherwise each returned token is
 * processed in turn. The light's name, group, location and owner are set over the LAN through
 * setDeviceLocationGroupOwner. Only if that succeeds is the device onboarded to the cloud through
 * associateDeviceWithCloud, whose listener completes the result.
 */
package com.qualeno.core.entity;

import com.qualeno.core.cloud.CloudDeviceDetails;
import com.qualeno.core.cloud.CloudDeviceRegistrationService;
import com.qualeno.core.cloud.CloudError;
import com.qualeno.core.util.Log;

import java.util.Iterator;
import java.util.List;

class DeviceManager$1 implements CloudDeviceRegistrationService.DeviceCloudDetailsResponseHandler {
   /**
    * These values are captured when registerLight creates this handler. They carry the requested
    * name and placement, and the result to complete, into the asynchronous reply.
    */
   final DeviceManager deviceManager;
   final PendingResult result;
   final LUID locationID;
   final String locationName;
   final LUID groupID;
   final String groupName;
   final String name;
   final Light light;

   DeviceManager$1(DeviceManager deviceManager, PendingResult result, LUID locationID, String locationName, LUID groupID, String groupName, String name, Light light) {
      this.deviceManager = deviceManager;
      this.result = result;
      this.locationID = locationID;
      this.locationName = locationName;
      this.groupID = groupID;
      this.groupName = groupName;
      this.name = name;
      this.light = light;
   }

   @Override
   public void onComplete(CloudDeviceDetails deviceTokens, CloudError cloudError) {
      if(cloudError != null) {
         this.result.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.FAILURE_CLOUD_TOKEN_GENERATION_FAILED));
      } else {
         Log.v("Processing Cloud Token - Device: %s, Host: %s", new Object[]{deviceTokens.getSerialNumber(), deviceTokens.getShardHost()});
         // The device LUID is rebuilt from the serial number the cloud returned, using the default
         // site ID, rather than taken from the light.
         LUID serialNumber = LUID.createDeviceLUIDWithDefaultSiteID(deviceTokens.getSerialNumber());
         // Blocks on each LAN step in turn. When it returns false it has already completed the
         // result with a failure, so nothing more happens here.
         if(this.deviceManager.setDeviceLocationGroupOwner(serialNumber, this.locationID, this.locationName, this.groupID, this.groupName, this.name, this.result)) {
            Log.v("Onboarding Device To Cloud - Device: %s, Host: %s", new Object[]{serialNumber.toString(), deviceTokens.getShardHost()});
            // The light's group and location may have changed, so read them again.
            LUID lightLocationId = this.light.getLocationID();
            LUID lightGroupId = this.light.getGroupID();
            // The cloud's token and shard host let the association reach the device. The success
            // result later reports the light's own IDs, which are read just above.
            this.deviceManager.associateDeviceWithCloud(serialNumber, deviceTokens.getToken(), deviceTokens.getShardHost(), lightLocationId, this.locationName, lightGroupId, this.groupName, this.name, this.result);
         }
      }

   }

   @Override
   public void onComplete(List<CloudDeviceDetails> cloudDeviceDetails, CloudError cloudError) {
      if(cloudError != null) {
         this.result.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.FAILURE_CLOUD_TOKEN_GENERATION_FAILED));
      } else if(cloudDeviceDetails != null && !cloudDeviceDetails.isEmpty()) {
         Log.v("Request Complete - Cloud Tokens Generated: %d", new Object[]{Integer.valueOf(cloudDeviceDetails.size())});
         Iterator iterator = cloudDeviceDetails.iterator();

         while(iterator.hasNext()) {
            CloudDeviceDetails deviceTokens = (CloudDeviceDetails)iterator.next();
            // Passes the null error, so each entry follows the single-device path. Each entry can
            // complete the same result.
            this.onComplete(deviceTokens, cloudError);
         }
      } else {
         Log.v("Request Failed - No Cloud Tokens Generated");
         this.result.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.FAILURE_CLOUD_TOKEN_GENERATION_FAILED));
      }

   }
}
