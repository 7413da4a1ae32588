/*
 * Turns a content URI into a DRMContentInfo by picking the DRM content format from the URI's
 * ending and asking the shared agent for a DRMContent. The agent comes from
 * DRMAgentDelegate.getAgent, so DRMAgentDelegate.initialize has to have run before
 * createContentInfo is called. The other static helpers inspect a URI or an existing
 * DRMContentInfo: one tests for plain http MP4, one tests for the cleartext DRM scheme, and one
 * reads the rights type.
 */
package com.vallatia.whitebeam.cordova.obmelia;

import android.util.Log;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMRights;
import com.obmelia.drmagent.v2.DRMScheme;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContentHandler {

	private static Set<String> recognizedUrls = new HashSet<String>();
	private static List<DRMContentInfo> contentInfos = new ArrayList<DRMContentInfo>();


	public interface ContentRetrieverListener {

	}


	public static DRMContentInfo createContentInfo(URI uri) {
    	
    	// A relative URI has a null scheme and is rejected here. startsWith lets both http and
    	// https through.
    	if ((uri.getScheme() == null) || !uri.getScheme().startsWith("http")) {
    		
    		String errMsgSchemaNotRecognized = "Schema not recognized for url:" + uri.toString();
    		Log.e("ContentHandler", errMsgSchemaNotRecognized);
    		throw new RuntimeException(errMsgSchemaNotRecognized);
    	}

    	DRMContentFormat drmContentFormat = null;
        
    	if (uri.toString().endsWith("m3u8") || uri.toString().endsWith("m3u")) {
    		
    		drmContentFormat = DRMContentFormat.HTTP_LIVE_STREAMING;
    		
    	} else if (uri.toString().endsWith("manifest") || uri.toString().endsWith("Manifest")) {
    		
    		drmContentFormat = DRMContentFormat.SMOOTH_STREAMING;
    		
    	} else if (uri.toString().endsWith(".wmv") || uri.toString().endsWith(".wma")) {

    		drmContentFormat = DRMContentFormat.WINDOWS_MEDIA;
    		
    	} else if(uri.toString().endsWith(".pyv") || uri.toString().endsWith(".pya") || uri.toString().endsWith(".asf")) {

    		drmContentFormat = DRMContentFormat.PLAYREADY_ASF;
    		
    	} else if(uri.toString().endsWith(".piff")) {
    		
    		drmContentFormat = DRMContentFormat.PIFF; 
    		
    	} else {
    		
    		String errMsgFormatNotRecognized = "Format not recognized, double-check the extension of the file to play; known extensions are: " +
			"m3u8, m3u, manifest/Manifest, wmv, wma, pyv, pya, asf, piff.";
    		Log.e("ContentHandler", errMsgFormatNotRecognized);
    		throw new RuntimeException(errMsgFormatNotRecognized);
    	}
    	
    	DRMContentInfo contentInfo = new DRMContentInfo();
        contentInfo.contentLocation = uri;
        // Fails if the agent has not been initialized, because getAgent checks it before
        // returning.
        contentInfo.drmContent      = DRMAgentDelegate.getAgent().getDRMContent(uri, drmContentFormat);
        
        return contentInfo;
    }


	/**
	 * Only the exact scheme "http" counts, so an https MP4 URI gives false.
	 */
	public static boolean isHttpMp4(URI uri) {
		
		return (uri.getScheme() != null &&
			uri.getScheme().equals("http") &&
		    uri.toString().endsWith("mp4"));
	}


	public static boolean isCleartext(DRMContentInfo contentInfo) {

    	return (contentInfo.drmContent.getDRMScheme() == DRMScheme.CLEARTEXT);
    }

    
    /**
     * Cleartext content always counts as VALID without asking for rights. For protected content
     * the rights type is read from the content, and the method returns null if that lookup throws
     * DRMAgentException or RuntimeException, so callers must handle null.
     */
    public static DRMRights.DRMRightsType getRightsType(DRMContentInfo contentInfo) {
    	
    	DRMRights.DRMRightsType rightsType = null;
    	
    	DRMContent content = contentInfo.drmContent;
    	if (content.getDRMScheme() == DRMScheme.CLEARTEXT) {
        	rightsType = DRMRights.DRMRightsType.VALID;
        } else {
        
	    	try {
	    		rightsType = content.getDRMRights().getRightsType();
	    	} catch (DRMAgentException e) {
	    	} catch (RuntimeException e) {
			}
        }
        
        return rightsType;
    }
}
