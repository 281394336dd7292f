package cn.dornevan.client.util.download;

/**
 * 数据接收进度侦听器
 *
 */
public interface DownloadProgressListener {
	
	/**
	 * 更新Size
	 * @param size
	 */
	public void onDownloadSize(int size);

}
