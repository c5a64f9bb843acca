/*
 * Holds one program entry for a list: an integer index, a name and a thumbnail address, each with
 * a plain getter and setter.
 */
package com.zalravan.hssb.student.standard.ui.data;

public class ExpStudyListItem {
    private int program_index;    //내부 고유번호
	private String program_name;     //체험학습 이름
    private String thumbnail_url;
    /**
     * Starts at index 0 with empty strings, so a getter returns null only if a setter was given
     * null.
     */
    public ExpStudyListItem() {
    	program_index = 0;
    	program_name = "";
        thumbnail_url = "";
    }
    public void setProgram_index(int index) {
    	program_index = index;
    }
    public void setProgram_name(String name) {
    	program_name = name;
    }
    public void setThumbnail_url(String url) {
    	thumbnail_url = url;
    }
    public int getProgram_index() {
    	return program_index;
    }
    public String getProgram_name() {
    	return program_name;
    }
    public String getThumbnail_url() {
    	return thumbnail_url;
    }
}
