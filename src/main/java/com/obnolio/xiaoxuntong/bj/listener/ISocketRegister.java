package com.obnolio.xiaoxuntong.bj.listener;

/**
 * 向 Engine 注册（registMsg / unregistMsg）的监听者的类型，本身没有方法。
 * 需要收到具体通知的监听者实现它的子接口，例如 ISocketRegisterMsg。
 */
public interface ISocketRegister {

}
