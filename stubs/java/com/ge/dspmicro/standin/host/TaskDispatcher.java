// Stand-in for the host's command and package dispatchers: carries a task out on its own thread and reports it.
package com.ge.dspmicro.standin.host;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.device.api.frameworkcomm.ICommandDispatcher;
import com.ge.dspmicro.device.api.frameworkpkg.IPackageDispatcher;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.defaultcomm.TaskState;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayTask;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Carries out each task on its own thread and submits its status to the cloud gateway.
 */
public class TaskDispatcher implements ICommandDispatcher, IPackageDispatcher
{
	private ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "task-dispatcher");
		thread.setDaemon(true);
		return thread;
	});
	private ICloudGateway cloudGateway;

	public TaskDispatcher(ICloudGateway cloudGateway)
	{
		this.cloudGateway = cloudGateway;
	}

	@Override
	public void dispatchCommand(EdgeGatewayTask task)
	{
		worker.execute(() -> cloudGateway.submitStatus(CommandStatus.newBuilder().setTaskId(task.getTaskId())
				.setState(TaskState.SUCCESS).setOutput("ran " + task.getRequest()).build()));
	}

	@Override
	public void dispatchPackage(EdgeGatewayTask task)
	{
		worker.execute(() -> cloudGateway.submitStatus(PackageStatus.newBuilder().setTaskId(task.getTaskId())
				.setState(TaskState.SUCCESS).setMessage("deployed " + task.getRequest()).build(), task.getTaskType()));
	}
}
