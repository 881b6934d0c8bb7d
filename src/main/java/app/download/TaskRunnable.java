/*
 * Runs one action on a single task id: pause, resume, or the download itself. Pause and resume
 * load the row, apply the change through applyStateTransition, and persist and notify only if it
 * is accepted. The download branch, which CoordinatorTask submits with code 2, holds a permit from
 * the manager's shared slots semaphore around runDownload. It then clears the id from scheduledIds
 * so the task may be scheduled again.
 */
package app.download;

import com.zalveria.data.DownloadTaskEntity;
import com.zalveria.data.MusicDao;

import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * 下载任务执行器，根据操作码执行不同的任务。
 * 0: 暂停操作 (Pause)
 * 1: 恢复/重试操作 (Resume/Retry)
 * 其他: 下载任务执行 (Download Execution)
 */
public final class TaskRunnable implements Runnable {
	public final DownloadManager manager;

	public TaskRunnable(DownloadManager manager, long taskId, int opCode) {
		this.operation = opCode;
		this.manager = manager;
		this.taskId = taskId;
	}

	public final long taskId;

	public final int operation;

	@Override
	public final void run() {
		switch (this.operation) {
			// Pauses a single task. This branch does not touch cancelledIds.
			case 0:
				MusicDao musicDao;
				if ((musicDao = DownloadManager.getMusicDao()) != null) {
					DownloadTaskEntity downloadTaskEntity;
					if ((downloadTaskEntity = musicDao.getDownloadTaskById(this.taskId)) != null &&
							DownloadStates.applyStateTransition(downloadTaskEntity, "PAUSED", "",
									System.currentTimeMillis())) {
						musicDao.updateDownloadTask(downloadTaskEntity);
						this.manager.notifyTasksChanged();
					}
				}

				return;

			case 1:
				MusicDao musicDao2;
				if ((musicDao2 = DownloadManager.getMusicDao()) != null) {
					DownloadTaskEntity downloadTaskEntity2;
					if ((downloadTaskEntity2 = musicDao2.getDownloadTaskById(this.taskId)) != null) {
						boolean isWaitingForNetwork = this.manager.isWaitingForNetwork();
						long currentTime = System.currentTimeMillis();
						// A COMPLETED row makes a same-state move that succeeds, so it still
						// triggers scheduling and notification; other rows go to WAITING_NETWORK
						// when offline or QUEUED when online. cancelledIds is left as it is, so a
						// task paused by the coordinator's pause-all stays skipped by the
						// scheduler.
						String stateToUse = !"COMPLETED".equals(downloadTaskEntity2.state) ?
								isWaitingForNetwork ? "WAITING_NETWORK" : "QUEUED" : "COMPLETED";
						if (DownloadStates.applyStateTransition(downloadTaskEntity2, stateToUse, "", currentTime)) {
							musicDao2.updateDownloadTask(downloadTaskEntity2);
							if (isWaitingForNetwork) {
								this.manager.registerNetworkCallback();
							} else {
								this.manager.scheduleSync();
							}

							this.manager.notifyTasksChanged();
						}
					}
				}

				return;

			default:
				final Set tasks = this.manager.scheduledIds;
				final Semaphore slots = this.manager.slots;
				try {
					// If the thread is interrupted while waiting, no permit is held, so the catch
					// below restores the interrupt flag and returns without releasing.
					slots.acquire();

					try {
						this.manager.runDownload(this.taskId);
					} finally {
						slots.release();
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				} finally {
					// Runs on every exit path; the long is boxed to Long, matching the boxed id
					// the coordinator added.
					tasks.remove(this.taskId);
				}
		}
	}
}
