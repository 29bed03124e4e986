/*
 * Image formats that ImageTool picks from a file name's suffix.
 */
package com.obnolio.xiaoxuntong.bj.util;

public enum ImageType 
{
	JPEG,
	PNG,
	WEBP,
}
