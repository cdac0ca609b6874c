/*
 * Handles the reply to deleteFromCloud's deletion request. It only writes a log entry when the
 * cloud reports no error; an error changes nothing, and no outcome reaches the caller.
 */
package com.qualeno.core.entity;

import com.qualeno.core.cloud.CloudDeviceRegistrationService;
import com.qualeno.core.cloud.CloudError;
import com.qualeno.core.util.Log;

class DeviceManager$4 implements CloudDeviceRegistrationService.DeviceDeletedResponseHandler {
   final DeviceManager deviceManager;

   DeviceManager$4(DeviceManager deviceManager) {
      this.deviceManager = deviceManager;
   }

   @Override
   public void onComplete(CloudError cloudError) {
      if(cloudError == null) {
         Log.d("Deleted Yay!");
      }

   }
}
