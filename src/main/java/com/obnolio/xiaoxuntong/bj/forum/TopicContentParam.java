/*
 * Keeps one piece of text in a lazily created single instance, so one screen can set the content
 * to publish and another can read it later through getInstance. The text is null until setContent
 * is called.
 */
package com.obnolio.xiaoxuntong.bj.forum;

/*******************************************************************************
 * 动态内容类 
 * 单例，保存即将发布的内容
 */

public class TopicContentParam {
    private static TopicContentParam param = null;
    private String content = null;
    
    private TopicContentParam() {
        
    }
    
    public static TopicContentParam getInstance() {
        if (param == null) {
            param = new TopicContentParam();
        }
        return param;
    }
    
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }

}
