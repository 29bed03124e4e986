/*
 * Holds one forum topic: its ids, author, text, time, comments, images, share fields and display
 * state. Three constructors fill different subsets of fields, and fields a constructor does not
 * take keep their defaults. The eight-argument form leaves forumId 0, type 0 and the share fields
 * null. The four-argument form also leaves the author name, the author URL and both URL arrays
 * null. The comment and image lists start empty rather than null until a setter replaces them.
 */
package com.obnolio.xiaoxuntong.bj.forum;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * 动态消息类
 * 
 */
public class TopicInfo {
    private long id;
    private long forumId;
    private long author;
    private String authorName;
    private String authorUrl;
    private String content;
    private Date time;
    /**
     * The getter returns this list itself, so adding to it changes this topic.
     */
    private List<TopicCommentInfo> commentsList = new ArrayList<TopicCommentInfo>();
    /**
     * These arrays are independent of imagesList; nothing here builds one from the other.
     */
    private String[] thumbnailsUrl;
    private String[] imagesUrl;
    private List<TopicImageInfo> imagesList = new ArrayList<TopicImageInfo>();
    private byte type;
    /**
     * -1 until setLines is called; the class gives the value no other meaning.
     */
    private int lines = -1;
    private int showCommentState = 0;
    private int showContentState = 0;
    
    /**
     * Public as well as returned by getters. No setters exist, so after construction they change
     * only by direct assignment.
     */
    public String shareTitle;
    public String shareImageUrl;
    public String shareDesc;
    public String shareUrl;

    public TopicInfo(long id, long forumId, long author, String authorName,
            String authorUrl, String content, Date time, byte type, String shareTitle, String shareImageUrl, String shareDesc, String shareUrl) {
        this.id = id;
        this.forumId = forumId;
        this.author = author;
        this.authorName = authorName;
        this.authorUrl = authorUrl;
        this.content = content;
        this.time = time;
        this.type = type;
        this.shareTitle = shareTitle;
        this.shareImageUrl = shareImageUrl;
        this.shareDesc = shareDesc;
        this.shareUrl = shareUrl;
    }

    public TopicInfo(long id, long author, String authorName, String authorUrl,
            String content, Date time, String[] thumbnailsUrl, String[] imagesUrl) {
        this.id = id;
        this.author = author;
        this.authorName = authorName;
        this.authorUrl = authorUrl;
        this.content = content;
        this.time = time;
        this.thumbnailsUrl = thumbnailsUrl;
        this.imagesUrl = imagesUrl;
    }

    public TopicInfo(long id, long author, String content, Date time) {
        this.id = id;
        this.author = author;
        this.content = content;
        this.time = time;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAuthor() {
        return author;
    }

    public void setAuthor(long author) {
        this.author = author;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public List<TopicCommentInfo> getCommentsList() {
        return commentsList;
    }

    /**
     * Assigns the same field as setCommentsList; the two setters behave identically.
     */
    public void setCommentList(List<TopicCommentInfo> commentsList) {
        this.commentsList = commentsList;
    }

    /**
     * Returns the array held, not a copy, and is null when the constructor used does not take it.
     */
    public String[] getThumbnailsUrl() {
        return thumbnailsUrl;
    }

    public void setThumbnailsUrl(String[] thumbnailsUrl) {
        this.thumbnailsUrl = thumbnailsUrl;
    }

    public String[] getImagesUrl() {
        return imagesUrl;
    }

    public void setImagesUrl(String[] imagesUrl) {
        this.imagesUrl = imagesUrl;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorUrl() {
        return authorUrl;
    }

    public void setAuthorUrl(String authorUrl) {
        this.authorUrl = authorUrl;
    }

    public void setCommentsList(List<TopicCommentInfo> commentsList) {
        this.commentsList = commentsList;
    }

    /**
     * Returns the live list; callers add TopicImageInfo entries to it directly.
     */
    public List<TopicImageInfo> getImagesList() {
        return imagesList;
    }

    public void setImagesList(List<TopicImageInfo> imagesList) {
        this.imagesList = imagesList;
    }

    public long getForumId() {
        return forumId;
    }

    public void setForumId(long forumId) {
        this.forumId = forumId;
    }

    public int getShowCommentState() {
        return showCommentState;
    }

    public void setShowCommentState(int showCommentState) {
        this.showCommentState = showCommentState;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public int getLines() {
        return lines;
    }

    public void setLines(int lines) {
        this.lines = lines;
    }

    public int getShowContentState() {
        return showContentState;
    }

    public void setShowContentState(int showContentState) {
        this.showContentState = showContentState;
    }
    
    public String getShareTitle() {
        return shareTitle;
    }
    
    public String getShareUrl() {
        return shareUrl;
    }
    
    public String getShareImageUrl() {
        return shareImageUrl;
    }
    

    public String getShareDesc() {
        return shareDesc;
    }
}
