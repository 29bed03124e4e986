package com.obnolio.xiaoxuntong.bj.service;

/**
 * Inherits all of DownloadService unchanged, under a separate service class name.
 */
public class DownloadServiceParent extends DownloadService {

}
