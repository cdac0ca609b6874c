package com.qualeno.core.cloud;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checking for devices to make sure that they exist within a cloud account requires a call to be made to check
 * for devices registered to that cloud account. Makes the call to the cloud for you.
 */
public class CloudDeviceRegistrationService {

    /**
     * A small class for sending device details to the API.
     */
    class SerialNumber {

        /**
         * Serialised as {"serial_number": "..."}. A list of these becomes a JSON array of such
         * objects.
         */
        @SerializedName(value = "serial_number")
        public String mSerialNumber;
    }

    /**
     * A class for sending serial numbers to be registered to the cloud.
     */
    class TokenSet {

        /**
         * Serialised as {"serial_numbers": [...]}.
         */
        @SerializedName(value = "serial_numbers")
        public List<String> mSerialNumbers;
    }

    /**
     * The call back when a method is called to retrieve details about the cloud token for a device.
     */
    public interface DeviceCloudDetailsResponseHandler {

        /**
         * The token for what had been requested has been returned.
         *
         * @param object The Cloud Token Object.
         * @param cloudError Any error that occurred.
         */
        void onComplete(List<CloudDeviceDetails> object, CloudError cloudError);

        /**
         * Called when a request completes with the details for a single thing.
         * @param object The details.
         * @param cloudError Any error that occurred.
         */
        void onComplete(CloudDeviceDetails object, CloudError cloudError);
    }

    /**
     * Callback for deletion requests. Only the error is passed on.
     */
    public interface DeviceDeletedResponseHandler {

        void onComplete(CloudError cloudError);
    }

    /**
     * The manager sending all requests.
     */
    private final CloudRequestManager requestManager;

	public CloudDeviceRegistrationService(CloudConfigurationStore store) {
		requestManager = new CloudRequestManager(store);
	}

    /**
     * Given a list of Location unique identifiers, make a cloud call to retrieve the associated tokens to
     * those identifiers. The returned objects are {@link CloudDeviceDetails}. The methods parses the results returned
     * from the web service and provides them to the {@link DeviceCloudDetailsResponseHandler#onComplete(List, CloudError)} method.
     * The serial number of each luid {@link com.qualeno.core.entity.LUID#getSerialNumber()} is what gets queried.
     * @param luids The luids to find the associated tokens for.
     * @param globalToken The LIFX token associated with the logged in LIFX user.
     * @param handler The callback once the task is completed, or has failed.
     */
    public void getDeviceTokens(List<LUID> luids, String globalToken, final DeviceCloudDetailsResponseHandler handler) {
        // One entry per LUID, in input order, with duplicates kept. An empty list sends "[]".
        ArrayList<SerialNumber> serialNumbers = new ArrayList<>();
        // Retrieve all valid serial numbers
        for (LUID luid : luids) {
            String serialNumber = luid.getSerialNumber();
            SerialNumber serialNumberContainer = new SerialNumber();
            serialNumberContainer.mSerialNumber = serialNumber;
            serialNumbers.add(serialNumberContainer);
        }
        String entity = new Gson().toJson(serialNumbers);
        Log.d("Entity: %s", entity);
        // On complete, return the list of CloudDeviceDetails.
        requestManager.makeRequest("POST", "devices/v2", entity, globalToken, new CloudRequestManager.ResponseHandler<List<CloudDeviceDetails>>() {
            @Override
            public void onComplete(List<CloudDeviceDetails> object, CloudError cloudError) {
                handler.onComplete(object, cloudError);
            }

            @Override
            public List<CloudDeviceDetails> onParse(String object) {
                Log.d("Response received");
                // Parsing happens here, and the parsed list is what the wrapper's onComplete
                // passes to the caller's handler.
                return deviceCloudTokenFromJSONObject(object);
            }
        });
    }

    /**
     * Registers the devices with the given serial numbers to the account of the given token.
     * @param serialNumbers The serial numbers of the devices to register.
     * @param globalToken The LIFX token associated with the logged in LIFX user.
     * @param handler The callback once the task is completed, or has failed.
     */
    public void setDevicesRegistered(List<String> serialNumbers, String globalToken, final DeviceCloudDetailsResponseHandler handler) {
        TokenSet tokenSet = new TokenSet();
        tokenSet.mSerialNumbers = serialNumbers;
        String entity = new Gson().toJson(tokenSet);
        requestManager.makeRequest("PUT", "devices/v2/register", entity, globalToken, new CloudRequestManager.ResponseHandler<CloudDeviceDetails>() {
            @Override
            public void onComplete(CloudDeviceDetails object, CloudError cloudError) {
                handler.onComplete(object, cloudError);
            }

            // The response body is not parsed. This always returns null for it.
            @Override
            public CloudDeviceDetails onParse(String object) {
                // Do Nothing
                return null;
            }
        });
    }

    /**
     * Disassociates a single registered device.
     * @param deviceID The device ID to have disassociated.
     * @param globalToken The token used to confirm identity.
     * @param handler The handler.
     */
    public void deleteRegisteredDevice(LUID deviceID, String globalToken, final DeviceDeletedResponseHandler handler) {
        // A single device goes through the collection path as a one-element set.
        deleteRegisteredDevices(Collections.singleton(deviceID), globalToken, handler);
    }

    /**
     * Disassociates the registered devices passed in.
     * @param deviceIDs The device IDs to have disassociated.
     * @param globalToken The token used to confirm identity.
     * @param handler The handler.
     */
    public void deleteRegisteredDevices(Collection<LUID> deviceIDs, String globalToken, final DeviceDeletedResponseHandler handler) {
        // A null or empty collection leaves the entity null, so the DELETE is sent without a body.
        String entity = null;
        if (deviceIDs != null && deviceIDs.size() > 0) {
            List<String> serialNumbers = new ArrayList<>(deviceIDs.size());
            for (LUID deviceID : deviceIDs) {
                serialNumbers.add(deviceID.getSerialNumber());
            }

            // Body shape is {"serial_numbers": ["a", "b"]} for two devices.
            Map<String, List<String>> map = new HashMap<>(1);
            map.put("serial_numbers", serialNumbers);

            entity = new Gson().toJson(map);
        }

        requestManager.makeRequest("DELETE", "devices/v2", entity, globalToken, new CloudRequestManager.ResponseHandler<Object>() {
            @Override
            public void onComplete(Object object, CloudError cloudError) {
                handler.onComplete(cloudError);
            }
        });
    }

    /**
     * Handle the Cloud Token JSON as it was returned from the cloud, convert it to a list of
     * {@link CloudDeviceDetails}.
     * @param object The JSON string.
     * @return The list of device details.
     */
    final List<CloudDeviceDetails> deviceCloudTokenFromJSONObject(String object) {
        // The anonymous TypeToken subclass keeps the ArrayList<CloudDeviceDetails> element type
        // that erasure would otherwise lose. A null or empty string makes Gson return null, not an
        // empty list.
        Type listType = new TypeToken<ArrayList<CloudDeviceDetails>>(){}.getType();
        return new Gson().fromJson(object, listType);
    }
}
