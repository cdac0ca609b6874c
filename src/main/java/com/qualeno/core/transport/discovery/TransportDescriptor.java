/*
 * Describes where devices can be reached: transport type, host, port, device IDs and an optional
 * authentication key. It also holds a rule for comparing transport types.
 */
package com.qualeno.core.transport.discovery;

import com.qualeno.core.entity.LUID;

import java.util.ArrayList;
import java.util.List;

public class TransportDescriptor
{
	private final TransportType mServiceType;
	private final String mHost;
	private final int mPort;
	/**
	 * Both constructors copy IDs into this list, and getDeviceIDs returns this same list.
	 */
	private final List<LUID> mDeviceIDs = new ArrayList<>();
	private final String mAuthenticationKey;

	public TransportDescriptor(TransportType serviceType, String host, int port, LUID deviceID)
	{
		mServiceType = serviceType;
		mHost = host;
		mPort = port;
		mDeviceIDs.add(deviceID);
		// The single-device form always carries a null key.
		mAuthenticationKey = null;
	}

	public TransportDescriptor(TransportType serviceType, String host, int port, List<LUID> deviceIDs, String authenticationKey)
	{
		mServiceType = serviceType;
		mHost = host;
		mPort = port;
		mDeviceIDs.addAll(deviceIDs);
		mAuthenticationKey = authenticationKey;
	}

	public TransportType getTransportType()
	{
		return mServiceType;
	}

	public String getHost()
	{
		return mHost;
	}

	public int getPort()
	{
		return mPort;
	}

	public List<LUID> getDeviceIDs()
	{
		return mDeviceIDs;
	}

	public String getAuthenticationKey()
	{
		return mAuthenticationKey;
	}

	public enum TransportType
	{
	    LAN_UDP,
	    CLOUD_TCP,
	    CUSTOM;

	    /**
	     * For example, LAN_UDP.isPreferred(CUSTOM) and CLOUD_TCP.isPreferred(LAN_UDP) give true,
	     * while LAN_UDP.isPreferred(CLOUD_TCP) gives false. Comparing a type with itself gives
	     * true for every type except CLOUD_TCP.
	     */
	    public final boolean isPreferred(TransportType other)
	    {
	        switch (this)
	        {
	            case LAN_UDP:
	                return other != CLOUD_TCP;

	            case CLOUD_TCP:
	                return other == LAN_UDP || other == CUSTOM;

	            case CUSTOM:
	                return other == CUSTOM;

	            default:
	                return false;
	        }
	    }
	}
}
