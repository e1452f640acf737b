/*
 * Handles the trigger settings page: handle reads an action parameter and routes to list, show,
 * save or delete a TriggerRule, falling back to the list. All routes work on the TriggerManager
 * singleton's list and address a rule by its position in it, so positions shown on the page must
 * still match that list when the next request arrives. Saving collects validation messages first,
 * and changes and persists rules only when none were found. Each route ends by dispatching to a
 * JSP.
 */
package com.velronia.wefmanager.actions;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.fileio.FileInfoPrinter;
import com.velronia.wefmanager.handler.SynaManHandler;
import com.velronia.wefmanager.util.TriggerManager;
import com.velronia.wefmanager.util.TriggerRule;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Action for viewing and modifying triggers.
 */
public class AppSettings extends SynaManHandler{


    private void returnToList(){
        this.dispatchToJsp(StringDecoder.decode(""));
    }
    /**
     * Passes bean forms, not the rules themselves: one toBean result per rule, in list order. An
     * empty manager list gives an empty attribute list.
     */
    private void listTriggers(){
        List ret = new ArrayList();

        // Convert each trigger to its config form and set the list as an attribute
        java.util.List list = TriggerManager.getInstance().getTriggers();
        for (int i=0; i< list.size();i++){
            ret.add( ((TriggerRule)list.get(i)).toBean());
        }
        request.setAttribute(StringDecoder.decode(""), ret);
        dispatchToJsp(StringDecoder.decode(""));
    }


    /**
     * Removes specified trigger from the TriggerManager and re-lists the triggers.
     */
    private void deleteTrigger(){

        // A missing or non-numeric position makes parseInt throw NumberFormatException, and one
        // outside the list makes remove throw IndexOutOfBoundsException.
        int pos = Integer.parseInt(request.getParameter(StringDecoder.decode("")));

        java.util.List list = TriggerManager.getInstance().getTriggers();
        // Removal shifts every later rule down by one, so positions rendered earlier now point
        // elsewhere; the re-list below refreshes them.
        list.remove(pos);
        listTriggers();
    }
    /**
     * Extract specified trigger and set its values into request attributes and return to list of triggers
     */
    private void showTrigger(){

        int pos = Integer.parseInt(request.getParameter(StringDecoder.decode("")));

        TriggerRule trigger = TriggerManager.getInstance().getTriggers().get(pos);
        request.setAttribute("", trigger.getFriendlyName());
        request.setAttribute(StringDecoder.decode(""), trigger.getExecutable());
        request.setAttribute(StringDecoder.decode(""), trigger.getArgsTemplate());
        // A non-positive expiration means no expiry, matching the -1 written by saveTrigger, so a
        // fixed value is shown instead of a date.
        if (trigger.getExpirationDate()<=0){
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        }else{
            request.setAttribute(StringDecoder.decode(""), FileUtil2.formatDate(new Date(trigger.getExpirationDate())) + "");
        }
        request.setAttribute("", trigger.getPath());
        request.setAttribute("", trigger.getFileName());
        request.setAttribute(StringDecoder.decode(""), trigger.getUserLogin());
        // Each of the four low bits sets its own attribute, using the values saveTrigger assigns:
        // 1 add, 2 force, 4 remove, 8 update. For example, types 5 sets only the attributes for
        // bits 1 and 4.
        if ( (trigger.getTriggerTypes() & 1) == 1){
            request.setAttribute(  StringDecoder.decode(""), StringDecoder.decode(""));
        }

        if ( (trigger.getTriggerTypes() & 2) == 2){
            request.setAttribute(  StringDecoder.decode(""), StringDecoder.decode(""));
        }

        if ( (trigger.getTriggerTypes() & 4) == 4){
            request.setAttribute(  StringDecoder.decode(""), StringDecoder.decode(""));
        }

        if ( (trigger.getTriggerTypes() & 8) == 8){
            request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
        }
        // Dispatches without list data, so the page shows this one rule's fields.
        returnToList();
    }
    @Override
    public boolean handle(){
        super.handle();

        setDeeperPageTitle(StringDecoder.decode(""));
        setBreadcrumbs(new String[][]{ {"", StringDecoder.decode("")},
                {StringDecoder.decode(""), response.encodeURL(StringDecoder.decode(""))},
                {StringDecoder.decode(""), StringDecoder.decode("")} });


        // A null or unmatched action reaches listTriggers.
        String action = request.getParameter(StringDecoder.decode(""));
        if (action != null && action.equals(StringDecoder.decode(""))){
            returnToList();
        }else  if (action != null && action.equals(StringDecoder.decode(""))){
            saveTrigger();
        }else  if (action != null && action.equals(StringDecoder.decode(""))){
            showTrigger();
        }else  if (action != null && action.equals(StringDecoder.decode(""))){
            deleteTrigger();
        }else{
            listTriggers();
        }
        return true;
    }


    /**
     * Extracts information from the request object and trigger is either added to the list or updated.
     * An expiry given as a positive number of days is converted to an absolute time; otherwise
     * the trigger does not expire.
     */
    private void saveTrigger(){

        String triggerName = request.getParameter("");
        String osUsername = request.getParameter(StringDecoder.decode(""));
        String cmdArgs = request.getParameter(StringDecoder.decode(""));
        String pathFilter = request.getParameter("");
        String fileFilter = request.getParameter("");
        String trigger_notes = request.getParameter(StringDecoder.decode(""));
        String flagAdd = request.getParameter(StringDecoder.decode(""));
        String flagForce = request.getParameter(StringDecoder.decode(""));
        String flagRemove = request.getParameter(StringDecoder.decode(""));
        String flagUpdate = request.getParameter(StringDecoder.decode(""));

        // Any content in this buffer at the end rejects the form, and no rule is created or
        // changed.
        StringBuffer buf = new StringBuffer();

        // Verify the form was entered correctly
        if (triggerName==null || triggerName.trim().length()==0 ){
            buf.append(StringDecoder.decode(""));
        }
        // This parameter is the path of the program to run: it is checked on disk and stored as
        // the rule's executable. Both checks run, so a missing file can add two messages.
        if (osUsername==null || osUsername.trim().length()==0 ){
            buf.append(StringDecoder.decode(""));
        }else{
            // Check that the given file exists and is accessible
            File file = new File(osUsername);
            if (!file.exists()){
                buf.append(StringDecoder.decode(""));
            }
            if (!FileInfoPrinter.createFileOperations().isExecutable(file)){
                buf.append(StringDecoder.decode("")).append(file.getName()).append(StringDecoder.decode(""));
            }
        }
        if (pathFilter==null || pathFilter.trim().length()==0 ){
            buf.append(StringDecoder.decode(""));
        }
        if (fileFilter==null || fileFilter.trim().length()==0 ){
            buf.append(StringDecoder.decode(""));
        }
        if (trigger_notes==null || trigger_notes.trim().length()==0 ){
            buf.append(StringDecoder.decode(""));
        }

        if (buf.length()>0){
            request.setAttribute("", buf.toString());
        }else{
            // Determine the expiry date
            long  expiryDate = -1;
            try{
                // The value is a count of days; for example, 2 gives now plus 2 * 86,400,000 =
                // 172,800,000 ms. Zero or a negative count keeps -1, and a missing or non-numeric
                // value throws NumberFormatException, which also gives -1.
                long expiry =Long.parseLong(request.getParameter(StringDecoder.decode("")));
                if (expiry >0){
                    // The expiry is given in days from now
                    expiryDate = System.currentTimeMillis() + (expiry * 24L * 60L*60L* 1000L);
                }
            }catch(NumberFormatException nfe){
                expiryDate = -1;
            }

            int index;
            TriggerRule trigger;

            // A negative index marks a new rule; otherwise it is the list position of a rule that
            // is edited in place. A missing or non-numeric value throws NumberFormatException
            // here.
            index =Integer.parseInt(request.getParameter(StringDecoder.decode("")));

            // If index is negative, we must create and add the trigger
            if (index<0){
                trigger = new TriggerRule();
            }else{
                java.util.List list = TriggerManager.getInstance().getTriggers();
                trigger =(TriggerRule) list.get(index);
            }

            trigger.setArgsTemplate(cmdArgs);
            trigger.setExecutable(osUsername);
            trigger.setExpirationDate(expiryDate);
            trigger.setFileName(fileFilter);
            trigger.setFriendlyName(triggerName);
            trigger.setPath(pathFilter);
            trigger.setUserLogin(trigger_notes);

            // Flags are rebuilt from zero, so an unset checkbox clears its bit on an existing
            // rule; for example, add and remove together give 1 | 4 = 5.
            int flags = 0;
            if (flagForce!=null && flagForce.equals("")) flags |= 2;
            if (flagAdd!=null && flagAdd.equals("")) flags |= 1;
            if (flagUpdate!=null && flagUpdate.equals("")) flags |= 8;
            if (flagRemove!=null && flagRemove.equals("")) flags |= 4;

            // A new rule is added only once it is fully filled in. The whole list is then saved,
            // which also stores edits to an existing rule.
            trigger.setTriggerTypes( flags);

            // Now add the trigger to TriggerManager
            if (index<0) TriggerManager.getInstance().addTrigger(trigger);

            // Resave the triggers
            TriggerManager.getInstance().saveTriggers();
        }
        // Runs for both outcomes, so the list comes back with any error attribute set above.
        listTriggers();
    }
}
