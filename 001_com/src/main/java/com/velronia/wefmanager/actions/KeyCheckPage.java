package com.velronia.wefmanager.actions;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.Settings;
import com.velronia.wefmanager.license2.XmlIntegerList;

import unnamed.StringDecoder;

import java.util.List;

/**
 * Checks the allocation status of license codes with a remote host.
 */
public class KeyCheckPage extends BaseDiagnosticServlet {
    
    /**
     * Checks code allocation status
     */
    private void checkCodeStatus() {
        int fallbackCount    = Settings.getInstance().getInt("", 0);
        int fallbackUsed = Settings.getInstance().getInt("", 0);
        
        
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
        
        
    	String hostName = DiscoveryWizard.getDiscoveryHost() + StringDecoder.decode("") + fallbackParam;

        try {
			String postedHTML = FileUtils.fetchContent(hostName);

    		try {
				XmlIntegerList retVal = new XmlIntegerList(postedHTML);
				List<Integer> vals = retVal.getIntegerList();
		        boolean   allGreen  =  true;
		        String greenCells = "";
		        String redCells   = "";
		        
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

		        if(allGreen){
		        	request.setAttribute(StringDecoder.decode(""), greenCells);
		        	redirectTo(StringDecoder.decode(""));
		        	return;
		        } else { 
		        	request.setAttribute(StringDecoder.decode(""), redCells);
		        	redirectTo(StringDecoder.decode(""));
		        	return;
		        }
    		} catch (InvalidInputException e) {
        		LoggingFW.log(40000, this, e.getMessage(), e);
        		setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));	       
	            return;
	        }
        } catch (VelroniaException e) {
        	redirectTo(StringDecoder.decode(""));
        	return;
		}
    }


    @Override
    public boolean execute (){
    	super.execute();

    	String action_Key   = request.getParameter(StringDecoder.decode(""));
        if(action_Key != null && action_Key.equals(StringDecoder.decode(""))){
        	checkCodeStatus();
        	
        } else {
        	showHome();
        }
        
        return false;
    }
    
    private void showHome(){    	
    	redirectTo(StringDecoder.decode(""));
    }

}
