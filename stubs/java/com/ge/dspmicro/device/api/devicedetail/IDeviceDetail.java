// Stand-in for the host's device detail API: only the members this bundle calls.
package com.ge.dspmicro.device.api.devicedetail;

import com.ge.predixmachine.datamodel.gateway.DeviceInfo;
import com.ge.predixmachine.datamodel.gateway.DeviceProperties;
import com.ge.predixmachine.datamodel.gateway.DeviceStatus;
import com.ge.predixmachine.datamodel.gateway.EdgeAlertList;
import com.ge.predixmachine.datamodel.gateway.MachineInfo;
import com.ge.predixmachine.datamodel.gateway.SoftwareInfoList;

/**
 * Details of the device that are uploaded to the cloud.
 */
public interface IDeviceDetail
{
	DeviceInfo getDeviceInfo();

	DeviceStatus getDeviceStatus();

	SoftwareInfoList getSoftwareInfo();

	MachineInfo getMachineInfo();

	DeviceProperties getDeviceProperties();

	EdgeAlertList getEdgeAlerts();
}
