package com.qualeno.core.entity;

import java.util.HashMap;

/**
 * Stores each property twice, once as last set by the device and once by the client, each with the
 * time it was stored. Reads return the value from whichever source wins.
 */
public abstract class Device implements Entity
{
    /**
     * Milliseconds, compared with differences of System.currentTimeMillis().
     */
    private static final long PROPERTY_SET_STATE_OVERLAP_PERIOD = 3000;

    // The timestamp dictionaries will track, for each property key, the device/local time at which
    // the property was assigned.
    private final HashMap<String, Long> mDevicePropertyTimestamps = new HashMap<>();
    private final HashMap<String, Long> mClientPropertyTimestamps = new HashMap<>();

    // The values dictionaries depend on the timestamp dictionaries and will contain values only
    // if there is a corresponding timestamp for the same key in the timestamp dictionary.  The
    // values dictionary will NEVER be used with a key that doesn't have a corresponding timestamp.
    private final HashMap<String, Object> mDevicePropertyValues = new HashMap<>();
    private final HashMap<String, Object> mClientPropertyValues = new HashMap<>();

    void setPropertyValueForKeyFromSource(final Object value, final String key,
                                          final PropertySource literalSource)
    {
        // This is the effective value from the winning source, not the stored value for
        // literalSource.
        Object oldValue = getPropertyValue( key);
        Object newValue = null;
        // literalSource must be DEVICE or CLIENT. Any other source has no dictionary.
        propertyValuesDictionaryForSource(literalSource).put(key, value);
        // Both sources are stamped with the same local clock at the moment of storing, so their
        // times can be compared.
        propertyTimestampsDictionaryForSource(literalSource).put(key, System.currentTimeMillis());
        // The effective value is read again after storing. A device value that arrives within the
        // overlap period loses to the client value and changes nothing. A first value, where
        // oldValue is null, always notifies.
        newValue = getPropertyValue( key);

        // Did we retrive the same value again?
        if ((oldValue == null) || (!newValue.equals(oldValue)))
        {
            // Notify subclasses that the value for a key has changed
            didChangePropertyValueForKey(key, oldValue, newValue);
        }
    }

    protected Object getPropertyValue(String key)
    {
        PropertySource bestSource = bestPropertySourceForKey(key);
        Object value = propertyValueForKey(key, bestSource);
        return value;
    }

    private Object propertyValueForKey(final String key, final PropertySource source)
    {
        HashMap<String, Object> dictionary = propertyValuesDictionaryForSource(source);
        Object value = dictionary != null ?
                dictionary.get(key) :
                null;
        return value;
    }

    /**
     * Positive when the first timestamp is the later one.
     */
    private long getIntervalBetweenTimeStamps(long aTimestamp, long anotherTimestamp)
    {
        return aTimestamp - anotherTimestamp;
    }

    // Property Source Options:
    private HashMap<String, Object> propertyValuesDictionaryForSource( PropertySource source)
    {
        HashMap<String, Object> dict = null;
        // Any other source, such as NO_VALUE, gives null, so value lookups return null.
        switch(source)
        {
            case DEVICE:
                dict = mDevicePropertyValues;
                break;
            case CLIENT:
                dict = mClientPropertyValues;
                break;
            default:
                break;
        }
        return dict;
    }
    private HashMap<String, Long> propertyTimestampsDictionaryForSource(PropertySource source)
    {
        HashMap<String, Long> dict = null;
        switch(source)
        {
            case DEVICE:
                dict = mDevicePropertyTimestamps;
                break;
            case CLIENT:
                dict = mClientPropertyTimestamps;
                break;
            default:
                break;
        }
        return dict;
    }
    private Long propertyTimestampForKey(final String key, final PropertySource source)
    {
        HashMap<String, Long> dictionary = propertyTimestampsDictionaryForSource( source);
        Long timestamp = dictionary != null ? dictionary.get(key) : null;
        return timestamp;
    }
    private PropertySource bestPropertySourceForKey( final String key)
    {
        Long deviceTimestamp = propertyTimestampForKey(key, PropertySource.DEVICE);
        Long clientTimestamp = propertyTimestampForKey(key, PropertySource.CLIENT);
        // If the keys appear in both dictionaries, then determine which property
        // was set more recently
        if ((deviceTimestamp != null) && (clientTimestamp != null))
        {
            // The DEVICE value wins only if it was set more than PROPERTY_SET_STATE_OVERLAP_PERIOD
            // after the CLIENT value; otherwise the CLIENT value is used.
            long timeInterval = getIntervalBetweenTimeStamps(deviceTimestamp, clientTimestamp);
            // Example: client stored at 10000 and device at 12000 gives 2000, which is not over
            // 3000, so the client value is kept. A device stamp of 13001 gives 3001 and the device
            // value wins. A device stamp older than the client stamp gives a negative interval, so
            // the client value is kept.
            PropertySource returnValue = (timeInterval > PROPERTY_SET_STATE_OVERLAP_PERIOD ?
                    PropertySource.DEVICE :
                    PropertySource.CLIENT);
            return returnValue;
        }
        else
        {
            // Device value takes precedence over client value
            if (deviceTimestamp != null)
                return PropertySource.DEVICE;
            if (clientTimestamp != null)
                return PropertySource.CLIENT;
        }
        // No timestamps, therefore no values
        return PropertySource.NO_VALUE;
    }

    protected abstract void didChangePropertyValueForKey(String propertyKey,
                                                         Object oldValue, Object newValue);

    /**
     * A device counts as legacy when DeviceCapabilities reports no "feature_v2_grouping" support
     * for these IDs and versions.
     */
    public static boolean isLegacy( Long vendorId, Long productId,
                              FirmwareVersion protocolVersion, FirmwareVersion hardwareVersion)
    {
        return !DeviceCapabilities.hasSupport(vendorId, productId, protocolVersion, hardwareVersion,
                "feature_v2_grouping");
    }
}
