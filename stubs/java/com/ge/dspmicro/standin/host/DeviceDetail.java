// Stand-in for the host's device detail service: fills the details from the JVM and OS it runs on.
package com.ge.dspmicro.standin.host;

import com.ge.dspmicro.cloud.gateway.impl.GatewaySync;
import com.ge.dspmicro.device.api.devicedetail.IDeviceDetail;
import com.ge.predixmachine.datamodel.gateway.DeviceInfo;
import com.ge.predixmachine.datamodel.gateway.DeviceProperties;
import com.ge.predixmachine.datamodel.gateway.DeviceStatus;
import com.ge.predixmachine.datamodel.gateway.EdgeAlertList;
import com.ge.predixmachine.datamodel.gateway.MachineInfo;
import com.ge.predixmachine.datamodel.gateway.SoftwareInfoList;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Details of the machine this runs on.
 */
public class DeviceDetail implements IDeviceDetail
{
	private File dataFolder = new File(GatewaySync.DATA_ROOT_FOLDER);

	@Override
	public DeviceInfo getDeviceInfo()
	{
		String hostName;
		try
		{
			hostName = InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			hostName = "localhost";
		}
		return DeviceInfo.newBuilder().setHostName(hostName).setOsName(System.getProperty("os.name")).build();
	}

	@Override
	public DeviceStatus getDeviceStatus()
	{
		return DeviceStatus.newBuilder().setFreeMemory(Runtime.getRuntime().freeMemory())
				.setFreeDiskSpace(dataFolder.getUsableSpace()).build();
	}

	@Override
	public SoftwareInfoList getSoftwareInfo()
	{
		return SoftwareInfoList.newBuilder()
				.addSoftware(System.getProperty("java.vm.name") + " " + System.getProperty("java.version"))
				.addSoftware(System.getProperty("os.name") + " " + System.getProperty("os.version")).build();
	}

	@Override
	public MachineInfo getMachineInfo()
	{
		return MachineInfo.newBuilder().setArchitecture(System.getProperty("os.arch"))
				.setProcessors(Runtime.getRuntime().availableProcessors()).build();
	}

	@Override
	public DeviceProperties getDeviceProperties()
	{
		return DeviceProperties.newBuilder().putProperty("user.name", System.getProperty("user.name"))
				.putProperty("user.home", System.getProperty("user.home")).build();
	}

	@Override
	public EdgeAlertList getEdgeAlerts()
	{
		EdgeAlertList.Builder alerts = EdgeAlertList.newBuilder();
		if (dataFolder.getUsableSpace() < dataFolder.getTotalSpace() / 10)
		{
			alerts.addAlert("Less than 10% disk space left under " + dataFolder);
		}
		return alerts.build();
	}
}
