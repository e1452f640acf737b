/*
 * Serves the administrator branding page. handle runs the base handling, then dealWithIt either
 * saves the submitted settings or shows the page. Saving writes the branding file through the
 * Brander singleton and re-initializes it. It reloads the image and template only when the custom
 * template URL changed, stores the enabled flag in AppConfig and forwards the request. Showing the
 * page exposes the branding folder path and dispatches to a JSP.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.util.BrandingTemplate;

import unnamed.StringDecoder;

/**Branding handler for administrators*/
public class SBrand extends SynaManHandler{

	protected void dealWithIt(){

		String action = request.getParameter(StringDecoder.decode(""));

		//Reset the message
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		//Save when requested
		if (action != null && action.equals(StringDecoder.decode(""))){
			// A missing action (null), or any value other than the decoded save value, shows the
			// page instead.
			saveBranding();
		}
		else {

			request.setAttribute(StringDecoder.decode(""), Brander.getInstance().getBrandingFolder().getAbsolutePath());

			//show the list
			dispatchToJsp(StringDecoder.decode(""));
		}
	}

    /**
     * Saves the branding settings; reloads the template when the custom template URL changed.
     */
    private void saveBranding() {
        // Whichever pair is not read below stays empty and is still written to the branding file
        // as empty strings.
        String logoImageURL = "";
        String tazmanianOriginsImageURL = "";

        String header = "";
        String footer = "";

        if(request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
            header = request.getParameter(StringDecoder.decode(""));
            footer = request.getParameter(StringDecoder.decode(""));
        } else {
            logoImageURL = request.getParameter(StringDecoder.decode(""));
            tazmanianOriginsImageURL = request.getParameter(StringDecoder.decode(""));

        }
        String customTemplateURL = request.getParameter(StringDecoder.decode(""));
        // License types up to 2 get an empty custom template URL: type 2 stores "", while type 3
        // keeps the submitted value.
        if(LicBean.getInstance().getLicType() <= 2) {
            customTemplateURL = "";
        }
        boolean imageChanged = false;
        // Compared before the branding file is rewritten, so the test is against the URL in effect
        // before this save.
        if(!Brander.getInstance().getCustomTemplateUrl().equals(customTemplateURL)) {
            imageChanged = true;
        }

        Brander.getInstance().createBrandingFile(
                header,
                footer,
                logoImageURL,
                tazmanianOriginsImageURL,
                "",
                request.getParameter(StringDecoder.decode("")),
                customTemplateURL
        );

        // Re-initialize the branding
        Brander.getInstance().init(true);

        // Touches the Brander instance before the template is reloaded
        Brander.getInstance();

        // Runs after init(true), so the image and template reload follow the re-initialization.
        if(imageChanged) {
            Brander.getInstance().initializeImage();
            BrandingTemplate.getInstance().reload();
        }

        // Persist whether branding is enabled
        boolean brandingEnabled = (request.getParameter(StringDecoder.decode("")) != null);
        try {
            if(!AppConfig.getInstance().setConfigValue("", brandingEnabled + "")) {
                AppConfig.getInstance().addConfigValue("", brandingEnabled + "", (short) 4);
            }

            AppConfig.getInstance().saveConfig();
        } catch(InvalidInputException e) {
            // Failures are only logged at level 40000, and the request is still forwarded.
            LoggingFW.log(40000, this, e.getMessage());
        }

        if(BrandingTemplate.getInstance().getCustomText() != null)
            request.setAttribute(StringDecoder.decode(""), BrandingTemplate.getInstance().getCustomText() + "");
        else
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

        // Display the main page indicating that we have updated the settings.
        worker.forward(StringDecoder.decode(""), request, response);
    }

	@Override
	public boolean handle(){
        // Base handling runs first, and the method returns true in every case.
        super.handle();
		dealWithIt();
		return true;
	}

}
