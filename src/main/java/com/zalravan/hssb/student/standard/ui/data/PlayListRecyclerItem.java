/*
 * Holds one play-list entry: an image string and a page number. The no-argument constructor starts
 * them as an empty string and page 0.
 */
package com.zalravan.hssb.student.standard.ui.data;

public class PlayListRecyclerItem implements Comparable<PlayListRecyclerItem> {
	private String m_imgageRes;
	private int m_pageNo;

	public PlayListRecyclerItem() {
		m_imgageRes = "";
		m_pageNo=0;
	}

	/**
	 * Stores both values exactly as given, without checking them.
	 */
	public PlayListRecyclerItem(String imgName, int pageNo) {
		this.m_imgageRes = imgName;
		this.m_pageNo = pageNo;
	}
	public String getImage() {
		return m_imgageRes;
	}

	public void setImage(String images) {
		this.m_imgageRes = images;
	}

	public int getPageNo() {
		return m_pageNo;
	}

	public void setPageNo(int count) {
		this.m_pageNo = count;
	}

	@Override
	public int compareTo(PlayListRecyclerItem another) {
		return 0;
	}
}
