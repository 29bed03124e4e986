package com.obnolio.xiaoxuntong.bj.util.imagecache;

import java.io.File;

/**
 * 图片保存相关的工具
 */
public class ImageUtils {

	/**
	 * path 所在存储卷上当前可用的字节数；path 不存在时取其最近的已存在的上级目录
	 */
	public static long getUsableSpace(File path) {
		File f = path;
		while (f != null && !f.exists()) {
			f = f.getParentFile();
		}
		return f == null ? 0 : f.getUsableSpace();
	}
}
