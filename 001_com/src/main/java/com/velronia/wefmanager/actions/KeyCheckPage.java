/*
 * Asks a discovery host for the status of license codes and forwards to one of several JSPs
 * depending on the reply. handle runs the base handler, then calls checkCodeStatus only when the
 * action parameter matches a fixed value, and otherwise shows the home page. checkCodeStatus
 * builds a URL from two configured fallback counts, fetches it, parses the reply into integers and
 * splits them into red (negative) and green (non-negative) lists. handle returns false in both
 * cases.
 */
package com.velronia.wefmanager.actions;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.handler.Discovery;
import com.velronia.wefmanager.handler.SynaManHandler;
import com.velronia.wefmanager.util.IntListConfig;

import unnamed.StringDecoder;

import java.util.List;

/**
 * Checks the allocation status of license codes with a remote host.
 */
public class KeyCheckPage extends SynaManHandler {
    
    /**
     * Checks code allocation status
     */
    private void checkCodeStatus() {
        // Both counts default to 0, and a count of 0 or less is left out of the query. For
        // example, count 3 with used 0 gives "3", count 0 with used 2 gives "2", and both positive
        // joins them with a separator.
        int fallbackCount    = AppConfig.getInstance().getIntValue("", 0);
        int fallbackUsed = AppConfig.getInstance().getIntValue("", 0);
        
        
        String fallbackParam = "";
        if(fallbackCount > 0){
        	fallbackParam = "" + fallbackCount;
        } 
        if(fallbackUsed > 0){
        	if(fallbackParam.length() > 0){
            	fallbackParam += StringDecoder.decode("") + fallbackUsed;
        	} else {
	        	fallbackParam = "" + fallbackUsed;
        	}
        }
        
        
    	String hostName = Discovery.getDiscoveryHost() + StringDecoder.decode("") + fallbackParam;

        try {
			String postedHTML = FileUtil2.fetchUrl(hostName);

    		try {
				IntListConfig retVal = new IntListConfig(postedHTML);
				List<Integer> vals = retVal.parseIntegers();
		        boolean   allGreen  =  true;
		        String greenCells = "";
		        String redCells   = "";
		        
		        // A negative value is stored with its sign flipped, so -5 is listed as 5 among the
		        // red cells; zero counts as green.
		        for (int i = 0; i < vals.size(); i++) {
		        	if(vals.get(i) < 0){
		        		allGreen = false;
		        		if(redCells.trim().length() == 0){
		        			redCells  = "" + (vals.get(i) * -1);
		        		} else {
		        			redCells  += StringDecoder.decode("") + (vals.get(i) * -1);
		        		}
		        		
		        	} else {
		        		if(greenCells.trim().length() == 0){
		        			greenCells  = "" + (vals.get(i)    );
		        		} else {
		        			greenCells  += StringDecoder.decode("") + (vals.get(i)    );
		        		}
		        	}
		        	
		        }

		        // One negative value is enough to make the page show only the red list. The green
		        // list is used when every value is non-negative, which includes a reply with no
		        // values.
		        if(allGreen){
		        	request.setAttribute(StringDecoder.decode(""), greenCells);
		        	dispatchToJsp(StringDecoder.decode(""));
		        	return;
		        } else { 
		        	request.setAttribute(StringDecoder.decode(""), redCells);
		        	dispatchToJsp(StringDecoder.decode(""));
		        	return;
		        }
    		} catch (InvalidInputException e) {
        		LoggingFW.log(40000, this, e.getMessage(), e);
        		displayError(StringDecoder.decode(""), StringDecoder.decode(""));	       
	            return;
	        }
        } catch (VelroniaException e) {
        	// A failed fetch forwards to a fixed page, while an unparsable reply goes to the error
        	// display instead.
        	dispatchToJsp(StringDecoder.decode(""));
        	return;
		}
    }


    @Override
    public boolean handle (){
    	super.handle();

    	String action_Key   = request.getParameter(StringDecoder.decode(""));
        if(action_Key != null && action_Key.equals(StringDecoder.decode(""))){
        	checkCodeStatus();
        	
        } else {
        	showHome();
        }
        
        return false;
    }
    
    private void showHome(){    	
    	dispatchToJsp(StringDecoder.decode(""));
    }

}
