/*
 * Builds the URL for a further page of a listing. getMore uses the club base for ID_EDM_MORE and
 * the hip-hop base for ID_HIP_HOP_MORE or any other mode, then appends the page number minus one.
 */
package com.mk.music.data;

import com.mk.music.loaders.LMMixtapesLoader;

public class AudioGetMore {

    private static final String HIP_HOP_BASE_URL = "http://mobile.livemixtapes.com/main.php?l=75";
    private static final String HIP_HOP_MORE_BASE_URL = "http://mobile.livemixtapes.com/main.php?l=75&p=";
    private static final String EDM_BASE_URL = "http://mobile.livemixtapes.com/club/main.php?l=75";
    private static final String EDM_MORE_BASE_URL = "http://mobile.livemixtapes.com/club/main.php?l=75&p=";
    
    public AudioGetMore() {
    	// Does nothing
    }
    
    public String getMore(int mode, String page) {
    	switch (mode) {
	    	case LMMixtapesLoader.ID_HIP_HOP_MORE:
	    		return moreHipHop(page);
	    	case LMMixtapesLoader.ID_EDM_MORE:
	    		return moreClubtapes(page);
    		default:
    			return moreHipHop(page);
    	}
    }
    
    public String moreHipHop(String next) {
    	// next must parse as an int, or Integer.valueOf throws NumberFormatException. For example,
    	// "3" appends 2.
    	return HIP_HOP_MORE_BASE_URL + (Integer.valueOf(next) - 1);
    }
    
    public String moreClubtapes(String next) {
    	return EDM_MORE_BASE_URL + (Integer.valueOf(next) - 1);
    }
}
