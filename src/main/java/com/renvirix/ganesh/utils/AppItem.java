package com.renvirix.ganesh.utils;

/**
 * One entry of the more-apps list: its icon file name, its title and the address it opens.
 */
public class AppItem {

    public String icon;
    public String title;
    public String url;

    public AppItem(String icon, String title, String url) {
        this.icon = icon;
        this.title = title;
        this.url = url;
    }
}
