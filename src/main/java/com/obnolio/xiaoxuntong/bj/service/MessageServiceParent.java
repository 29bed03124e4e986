/*
 * Adds no members to MessageService.
 */
package com.obnolio.xiaoxuntong.bj.service;

public class MessageServiceParent extends MessageService{
}
