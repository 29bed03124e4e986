/*
 * Heartbeat message that adds no fields or overrides to DefaultProtocol.
 */
package com.obnolio.microschool.protocol;

/**
 * 客户端向服务器发送心跳
 * 
 */
public class HeartBeatProtocol extends DefaultProtocol {
	private static final long serialVersionUID = -2918582145013439925L;
}
