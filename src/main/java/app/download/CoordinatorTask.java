/*
 * Carries out one bulk pass over the stored download tasks, chosen by the operation code fixed at
 * construction. Every branch except code 2 first asks DownloadManager for the DAO and does nothing
 * if it is null. It then works on the task rows, writes changed rows back, and prompts the manager
 * to schedule, wait for the network or notify listeners. The manager's cancelledIds and
 * scheduledIds sets are shared with TaskRunnable: the scheduling branch skips ids in cancelledIds,
 * and the TaskRunnable it submits removes the id that was put in scheduledIds.
 */
package app.download;

import app.concurrent.AppExecutors;

import com.zalveria.data.DownloadTaskEntity;
import com.zalveria.data.MusicDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * 调度器任务，根据操作码执行不同的调度逻辑。
 * 0: 将中断的运行中任务重新排队
 * 1: 恢复暂停/失败/等待网络的任务
 * 2: 重新加载任务
 * 3: 暂停所有下载任务
 * 4: 删除已完成的下载任务记录
 * 5: 将等待网络的任务重新排队
 * 其他: 调度排队中的任务执行
 */
public final class CoordinatorTask implements Runnable {
	public final DownloadManager manager;

	/**
	 * Any code outside 0 to 5 runs the scheduling branch.
	 */
	public CoordinatorTask(DownloadManager manager, int opCode) {
		this.operation = opCode;
		this.manager = manager;
	}

	public final int operation;

	@Override
	public final void run() {
		switch (operation) {
			case 0: {
				MusicDao dao = DownloadManager.getMusicDao();
				if (dao != null) {
					List<DownloadTaskEntity> allTasks = dao.getAllDownloadTasks();
					long currentTime = System.currentTimeMillis();
					boolean hasQueued = false;
					for (DownloadTaskEntity entity : allTasks) {
						// RUNNING rows are set to QUEUED by direct assignment because
						// applyStateTransition refuses a move from RUNNING to QUEUED.
						if ("RUNNING".equals(entity.state)) {
							// 被中断的运行中任务直接重新排队
							entity.state = "QUEUED";
							entity.updatedAt = currentTime;
							dao.updateDownloadTask(entity);
						} else if (!"QUEUED".equals(entity.state)) {
							continue;
						}
						// Reached both for rows just requeued and for rows that were already
						// QUEUED; every other state is skipped above.
						hasQueued = true;
					}
					// Read again after the writes so the cached copy carries the new QUEUED
					// states.
					manager.cachedTasks = Collections.unmodifiableList(new ArrayList<>(dao.getAllDownloadTasks()));
					if (hasQueued) {
						manager.scheduleSync();
					}
				}
				break;
			}

			case 1: {
				MusicDao dao = DownloadManager.getMusicDao();
				if (dao != null) {
					List<DownloadTaskEntity> allTasks = dao.getAllDownloadTasks();
					// Read once so every task in this pass gets the same target state and the
					// follow-up call below matches it.
					boolean isWaitingForNetwork = manager.isWaitingForNetwork();
					long currentTime = System.currentTimeMillis();
					for (DownloadTaskEntity entity : allTasks) {
						if (!"PAUSED".equals(entity.state) && !"FAILED".equals(entity.state)
								&& !"WAITING_NETWORK".equals(entity.state)) {
							continue;
						}
						// Removed from cancelledIds so the scheduling branch will pick the task up
						// again.
						manager.cancelledIds.remove(entity.id);
						String stateToUse = "COMPLETED";
						if (!"COMPLETED".equals(entity.state)) {
							// Target is WAITING_NETWORK while offline and QUEUED otherwise. A
							// FAILED task with the network up becomes QUEUED, while a
							// WAITING_NETWORK task that is still offline makes a same-state move
							// that only clears errorCode and refreshes updatedAt.
							stateToUse = isWaitingForNetwork ? "WAITING_NETWORK" : "QUEUED";
						}
						if (DownloadStates.applyStateTransition(entity, stateToUse, "", currentTime)) {
							dao.updateDownloadTask(entity);
						}
					}
					if (isWaitingForNetwork) {
						manager.registerNetworkCallback();
					} else {
						manager.scheduleSync();
					}
					// Called even when no row changed.
					manager.notifyTasksChanged();
				}
				break;
			}

			case 2:
				manager.reloadTasks();
				break;

			case 3: {
				MusicDao dao = DownloadManager.getMusicDao();
				if (dao != null) {
					List<DownloadTaskEntity> activeDownloads = dao.getActiveDownloads();
					long currentTime = System.currentTimeMillis();
					for (DownloadTaskEntity entity : activeDownloads) {
						// The id is marked cancelled before the transition and stays marked even
						// when PAUSED is refused, so the scheduling branch skips it until a resume
						// removes it.
						manager.cancelledIds.add(entity.id);
						if (DownloadStates.applyStateTransition(entity, "PAUSED", "", currentTime)) {
							dao.updateDownloadTask(entity);
						}
					}
					manager.notifyTasksChanged();
				}
				break;
			}

			case 4: {
				MusicDao dao = DownloadManager.getMusicDao();
				if (dao != null) {
					dao.deleteCompletedDownloads();
					manager.notifyTasksChanged();
				}
				break;
			}

			case 5: {
				MusicDao dao = DownloadManager.getMusicDao();
				if (dao != null) {
					List<DownloadTaskEntity> activeDownloads = dao.getActiveDownloads();
					long currentTime = System.currentTimeMillis();
					boolean changed = false;
					for (DownloadTaskEntity entity : activeDownloads) {
						if ("WAITING_NETWORK".equals(entity.state)
								&& DownloadStates.applyStateTransition(entity, "QUEUED", "", currentTime)) {
							dao.updateDownloadTask(entity);
							changed = true;
						}
					}
					// Scheduling and notification happen only when at least one WAITING_NETWORK
					// row moved to QUEUED.
					if (changed) {
						manager.scheduleSync();
						manager.notifyTasksChanged();
					}
				}
				break;
			}

			default: {
				MusicDao dao = DownloadManager.getMusicDao();
				if (dao != null) {
					for (DownloadTaskEntity entity : dao.getActiveDownloads()) {
						if (!"QUEUED".equals(entity.state)) {
							continue;
						}
						Set scheduled = manager.scheduledIds;
						// 已调度或被用户暂停的任务不再重复调度
						if (scheduled.contains(entity.id) || manager.cancelledIds.contains(entity.id)) {
							continue;
						}
						long taskId = entity.id;
						// Set.add returns false if the id is already present, so the task is not
						// submitted twice if its id appeared after the contains check.
						if (scheduled.add(taskId)) {
							// Code 2 selects TaskRunnable's download branch, which removes the id
							// from scheduledIds when it ends.
							AppExecutors.downloadExecutor.execute(new TaskRunnable(manager, taskId, 2));
						}
					}
				}
				break;
			}
		}
	}
}
