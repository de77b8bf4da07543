package milaDex.RoadEyes;

import java.io.File;

/**
 * 計算資料夾大小
 */
public class GetFileSize {

	// 資料夾及其下所有檔案的 bytes
	public long getFileSizes(File f) throws Exception {
		long size = 0;
		File flist[] = f.listFiles();
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory())
				size = size + getFileSizes(flist[i]);
			else
				size = size + flist[i].length();
		}
		return size;
	}
}
