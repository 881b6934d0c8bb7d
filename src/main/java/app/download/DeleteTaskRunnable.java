/*
 * Deletes one download task row by id, and because the constructor always sets deleteFiles, first
 * removes its files from disk. With a stored filePath it deletes that file and hands its folder
 * and base name to deleteMatchingFiles. Without one, it rebuilds the base name from the canonical
 * track and target quality and searches the manager's download directory instead. The lyric file
 * is deleted next, then the row, then listeners are notified; a null DAO or a missing row does
 * nothing.
 */
package app.download;

import androidx.core.app.q_2;

import com.zalveria.data.DownloadTaskEntity;
import com.zalveria.data.MusicDao;
import com.zalveria.data.TrackCanonicalEntity;
import com.zalveria.source.MusicModels;

import java.io.File;

/** 下载任务删除器，删除下载任务记录，并可同时删除已下载的文件。 */
public final class DeleteTaskRunnable implements Runnable {

	public DeleteTaskRunnable(DownloadManager manager, long taskId) {
		this.manager = manager;
		this.taskId = taskId;
		this.deleteFiles = true;
	}

	public final boolean deleteFiles;
	public final DownloadManager manager;
	public final long taskId;

	@Override
	public final void run() {
		MusicDao musicDao;
		if ((musicDao = DownloadManager.getMusicDao()) != null) {
			DownloadTaskEntity downloadTaskEntity;
			if ((downloadTaskEntity = musicDao.getDownloadTaskById(this.taskId)) != null) {
				if (this.deleteFiles) {
					File baseDownloadDir = this.manager.getDownloadDir();
					if (!(downloadTaskEntity.filePath == null || downloadTaskEntity.filePath.isEmpty())) {
						File deletedFile;
						(deletedFile = new File(downloadTaskEntity.filePath)).delete();
						(new File(q_2.g(new StringBuilder(), downloadTaskEntity.filePath, ".part"))).delete();
						File parentDir;
						if ((parentDir = deletedFile.getParentFile()) != null) {
							String fileName = deletedFile.getName();
							int dotIndex;
							String baseName;
							// A lastIndexOf result above 0 drops only a real extension:
							// "Song.flac" gives "Song", while ".flac" stays whole.
							if ((dotIndex = fileName.lastIndexOf('.')) > 0) {
								baseName = fileName.substring(0, dotIndex);
							} else {
								baseName = fileName;
							}

							DownloadManager.deleteMatchingFiles(parentDir, baseName);
						}
					} else if (baseDownloadDir != null) {
						TrackCanonicalEntity trackCanonicalEntity;
						if ((trackCanonicalEntity = musicDao.findTrackById(downloadTaskEntity.canonicalId)) != null) {
							final String buildFileBaseName = DownloadManager.buildFileBaseName(
									DownloadManager.toTrack(trackCanonicalEntity),
									MusicModels.Quality.fromCode(downloadTaskEntity.targetQuality));
							DownloadManager.deleteMatchingFiles(baseDownloadDir, buildFileBaseName);
						}
					}

					if (downloadTaskEntity.lyricPath != null && !downloadTaskEntity.lyricPath.isEmpty()) {
						File lyricFile = new File(downloadTaskEntity.lyricPath);
						lyricFile.delete();
					}
				}

				// File.delete reports failure by returning false, which is ignored here, so the
				// row is removed even if files remain.
				musicDao.deleteDownloadTaskById(this.taskId);
				this.manager.notifyTasksChanged();
			}
		}
	}
}
