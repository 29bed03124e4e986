/*
 * Lazily created shared holder that passes one portrait's local path, URL, public-account flag and
 * contact id between callers. Nothing here clears the fields, so each keeps its last set value
 * until it is overwritten; contactId is 0 until set.
 */
package com.obnolio.xiaoxuntong.bj.setting;

public class PortraitBrowserManager
{
    private static PortraitBrowserManager manager = null;

    private String portraitPath = null;

    private String portraitUrl = null;

    private boolean isPubAccount = false;

    private long contactId = 0;

    private PortraitBrowserManager()
    {
    }

    public static PortraitBrowserManager getInstance()
    {
        if (manager == null)
        {
            manager = new PortraitBrowserManager();
        }
        return manager;
    }

    public String getPortraitPath()
    {
        return portraitPath;
    }

    public void setPortraitPath(String portraitPath)
    {
        this.portraitPath = portraitPath;
    }

    public String getPortraitUrl()
    {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl)
    {
        this.portraitUrl = portraitUrl;
    }

    public boolean isPubAccount()
    {
        return isPubAccount;
    }

    public void setPubAccount(boolean isPubAccount)
    {
        this.isPubAccount = isPubAccount;
    }

    public long getContactId()
    {
        return contactId;
    }

    public void setContactId(long contactId)
    {
        this.contactId = contactId;
    }

}
