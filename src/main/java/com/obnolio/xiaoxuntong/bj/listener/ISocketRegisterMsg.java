package com.obnolio.xiaoxuntong.bj.listener;

/**
 * 未读消息数变化的监听者，由 Engine.nofityMsg 通知。
 */
public interface ISocketRegisterMsg extends ISocketRegister {

	/**
	 * @param unread 未读消息总数
	 */
	public void notice(int unread);
}
