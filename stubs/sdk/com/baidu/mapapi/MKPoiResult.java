// Stands in for the Baidu map SDK class com.baidu.mapapi.MKPoiResult: one page (10 places) of an MKSearch place search.
package com.baidu.mapapi;

import java.util.ArrayList;
import java.util.List;

public class MKPoiResult {
    static final int PAGE_SIZE = 10;

    private final ArrayList<MKPoiInfo> page;
    private final int numPages;
    private final int pageIndex;

    MKPoiResult(List<MKPoiInfo> all, int pageIndex) {
        this.pageIndex = pageIndex;
        numPages = (all.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        page = new ArrayList<MKPoiInfo>(all.subList(pageIndex * PAGE_SIZE, Math.min(all.size(), (pageIndex + 1) * PAGE_SIZE)));
    }

    public int getNumPages() {
        return numPages;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public ArrayList<MKPoiInfo> getAllPoi() {
        return page;
    }
}
