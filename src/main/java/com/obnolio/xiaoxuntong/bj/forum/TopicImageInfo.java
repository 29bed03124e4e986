/*
 * Describes one image of a topic: the thumbnail and full-image URLs, the local paths where each
 * was cached, and flags for whether they are cached. The class only stores these values, so
 * callers must keep the paths and flags consistent.
 */
package com.obnolio.xiaoxuntong.bj.forum;

/**********************************************************
 * 动态图片类
 *
 */
public class TopicImageInfo {
    private String thumbnailUrl;
    private String imageUrl;
    /**
     * A separate flag from isThumbnailCached and isImageCached. No setter here changes any field
     * other than its own.
     */
    private boolean isCached;
    private String thumbnailCachedPath;
    private String imageCachedPath;
    /**
     * Both per-image flags start false, while the paths start null.
     */
    private boolean isThumbnailCached = false;
    private boolean isImageCached = false;
    
    public TopicImageInfo() {
        
    }
    
    /**
     * The cache paths stay null and all flags false until their setters are called.
     */
    public TopicImageInfo(String thumbnailUrl, String imageUrl) {
        this.thumbnailUrl = thumbnailUrl;
        this.imageUrl = imageUrl;
    }
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
    public String getImageUrl() {
        return imageUrl;
    }
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    public boolean isCached() {
        return isCached;
    }
    public void setCached(boolean isCached) {
        this.isCached = isCached;
    }
    public String getThumbnailCachedPath() {
        return thumbnailCachedPath;
    }
    public void setThumbnailCachedPath(String thumbnailCachedPath) {
        this.thumbnailCachedPath = thumbnailCachedPath;
    }
    public String getImageCachedPath() {
        return imageCachedPath;
    }
    public void setImageCachedPath(String imageCachedPath) {
        this.imageCachedPath = imageCachedPath;
    }

    public boolean isThumbnailCached() {
        return isThumbnailCached;
    }

    public void setThumbnailCached(boolean isThumbnailCached) {
        this.isThumbnailCached = isThumbnailCached;
    }

    public boolean isImageCached() {
        return isImageCached;
    }

    public void setImageCached(boolean isImageCached) {
        this.isImageCached = isImageCached;
    }
}
